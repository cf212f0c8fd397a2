package com.zenvozo.carrymap.controls.core.explorer2.source;

import com.zenvozo.carrymap.controls.core.state.State;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * A source given by its pointer and type. Two sources of one class are equal when their pointers
 * and types are.
 */
public class SourceImpl implements Source {

    private static final long serialVersionUID = 1L;

    private final String pointer;
    private final String type;

    public SourceImpl(String pointer, String type) {
        this.pointer = pointer;
        this.type = type;
    }

    @Override
    public String getPointer() {
        return pointer;
    }

    @Override
    public String getType() {
        return type;
    }

    /** The last part of the pointer, without its extension. */
    @Override
    public String getName() {
        if (pointer == null) {
            return null;
        }
        String name = pointer.substring(pointer.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Made from the pointer, so one pointer always has the same uid. */
    @Override
    public String getUid() {
        String key = pointer == null ? "" : pointer;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public int getThumbnail() {
        return 0;
    }

    @Override
    public State getState() {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SourceImpl other = (SourceImpl) o;
        return Objects.equals(pointer, other.pointer) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pointer, type);
    }

    @Override
    public String toString() {
        return type + ":" + pointer;
    }
}
