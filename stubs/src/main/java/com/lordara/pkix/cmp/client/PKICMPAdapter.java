// SKELETON stand-in
package com.lordara.pkix.cmp.client;
public interface PKICMPAdapter {
}
