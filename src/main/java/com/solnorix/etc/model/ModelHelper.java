package com.solnorix.etc.model;

/**
 * Default helper kept by ModelRegistry.
 */
public class ModelHelper {
}
