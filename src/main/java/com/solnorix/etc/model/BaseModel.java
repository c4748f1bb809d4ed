/*
 * Provides one shared instance per model class. Instances are looked up in ModelRegistry.registry,
 * and on a miss they are created through the no-argument constructor and registered. Later calls
 * with the same class then return the registered object.
 */
package com.solnorix.etc.model;

public class BaseModel {

    @SuppressWarnings("unchecked")
    public static <T extends BaseModel> T getInstance(Class<T> c) {
        // The registry is keyed by the Class itself, so a subclass and its parent get separate
        // instances.
        BaseModel model = ModelRegistry.registry.get(c);
        if (model == null) {
            try {
                // Needs an accessible no-argument constructor. Failures are rethrown as
                // RuntimeException carrying the class name and the original exception text, and
                // IllegalAccessException also prints its stack trace first.
                model = c.newInstance();
                ModelRegistry.register(model);
            } catch (InstantiationException e) {
                throw new RuntimeException(c.getName() + " " + e.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(c.getName() + " " + e.toString());
            }
        }

        // The cast is unchecked; it relies on the registry holding an instance of c under key c.
        return (T) model;
    }
}
