// A stand-in for the GDT ad SDK's AdSize, written for this project.
package com.qq.e.ads;

public enum AdSize {
	BANNER
}
