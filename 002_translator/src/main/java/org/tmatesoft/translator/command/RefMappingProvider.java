/*
 * Builds an object mapping from a repository's refs. A ref contributes one key-to-revision pair
 * only if all of these hold: its name is not in SKIPPED_REFS, it has an entry in the context's ref
 * index, and that entry's branch yields a mapping key. It must also resolve to an object id that
 * opens as a commit. Refs that fail any test are dropped silently, except that an object that
 * cannot be opened is also logged.
 */
package org.tmatesoft.translator.command;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.tmatesoft.translator.logging.DebugLog;
import org.tmatesoft.translator.mapping.MappingBuilder;
import org.tmatesoft.translator.mapping.MappingKey;
import org.tmatesoft.translator.mapping.MappingProvider;
import org.tmatesoft.translator.mapping.ObjectMapping;
import org.tmatesoft.translator.mapping.RefIndex;

import app.commit.RefName;
import app.commit.Revision;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RemoteEntry;

public class RefMappingProvider implements MappingProvider {

    /**
     * Raw Set checked against ref name strings from gitRef.getName(), not against RefName objects.
     */
    public static final Set SKIPPED_REFS;

    static {
        SKIPPED_REFS = new SkippedRefSet();
    }

    private final MappingContext context;

    public RefMappingProvider(MappingContext context) {
        this.context = context;
    }

    public ObjectMapping buildObjectMapping(MibeLioRepository sourceContext) {
        ObjectDatabase database = sourceContext.getRepository().getObjectDatabase();
        MappingBuilder mappingBuilder = new MappingBuilder();
        RefIndex refIndex = context.getRefIndex();
        // The raw result of listRefNames is cast to Iterable<RefName>, so every element is taken
        // to be a RefName.
        for (RefName gitRef : (Iterable<RefName>) sourceContext.listRefNames()) {
            if (SKIPPED_REFS.contains(gitRef.getName())) {
                continue;
            }
            RemoteEntry refEntry = refIndex.findEntry(gitRef);
            if (refEntry == null) {
                continue;
            }
            MappingKey key = context.findMappingKey(refEntry.getBranch());
            if (key == null) {
                continue;
            }
            Revision value = sourceContext.getObjectId(gitRef);
            if (value == null) {
                continue;
            }
            // -1 stands only until the object is opened; an open failure skips the ref before the
            // type is compared.
            int objectType = -1;
            try {
                objectType = database.open(value.getId()).getType();
            } catch (IOException ioe) {
                DebugLog.getInstance().report(ioe, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", gitRef, key, value);
                continue;
            }
            // Annotated tags and other non-commit objects are skipped, so only refs that point
            // directly at commits are mapped.
            if (objectType != Constants.OBJ_COMMIT) {
                continue;
            }
            mappingBuilder.put(key, value);
        }
        return mappingBuilder.build();
    }

}
