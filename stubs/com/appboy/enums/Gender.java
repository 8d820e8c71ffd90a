// Stand-in for Braze's (Appboy's) Gender.
package com.appboy.enums;

public enum Gender { MALE, FEMALE, UNKNOWN }
