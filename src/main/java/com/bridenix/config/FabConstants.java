package com.bridenix.config;

/**
 * Common Constants
 */
public class FabConstants {
}
