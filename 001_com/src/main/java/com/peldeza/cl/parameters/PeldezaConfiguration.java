package com.peldeza.cl.parameters;

/**
 * The common base type of the configuration beans that a ConfigurationLoader loads.
 */
public abstract class PeldezaConfiguration {

}
