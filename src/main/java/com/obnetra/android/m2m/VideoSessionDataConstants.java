/*
 * Declares an interface with no members, so implementing it adds no constants or methods.
 */
package com.obnetra.android.m2m;

public interface VideoSessionDataConstants {
}
