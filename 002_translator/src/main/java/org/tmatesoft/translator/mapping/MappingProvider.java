package org.tmatesoft.translator.mapping;

import app.mibelio.core.MibeLioRepository;

/**
 * Builds the commits of a source repository by mapping key.
 */
public interface MappingProvider {

    ObjectMapping buildObjectMapping(MibeLioRepository source);
}
