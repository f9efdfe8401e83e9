package com.telmerex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Estimates how many bytes an object takes when sent: the length of its Java serialized form, or
 * of its string form when it is not serializable.
 */
public final class ObjectSize {

    private ObjectSize() {
    }

    public static long sizeof(Object object) {
        if (object == null) {
            return 0;
        }
        if (object instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
                out.flush();
                return bytes.size();
            } catch (IOException e) {
                // A member that cannot be serialized: fall back to the string form below.
            }
        }
        return object.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
