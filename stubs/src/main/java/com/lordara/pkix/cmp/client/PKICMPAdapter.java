// Stand-in for the vendor's PKICMPAdapter (a caller's hook into the CMP client), which can't be had.
package com.lordara.pkix.cmp.client;

public interface PKICMPAdapter {
}
