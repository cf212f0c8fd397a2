// Stand-in for the map engine's display Symbol: a Java view of an engine symbol (internal.SymbolDef, sizes in
// millimetres) that draws itself on a Canvas; views share the engine object, so a change made through one shows in all.
package com.zenvozo.carrymap.sdk.display;

import android.graphics.Bitmap;

import com.zenvozo.carrymap.sdk.SDK;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;
import com.zenvozo.carrymap.sdk.io.StreamSerialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class Symbol extends StreamSerialize implements Serializable {
    private static final long serialVersionUID = 1L;

    /** In the order of the engine's symbol kinds. */
    public enum Type {
        SIMPLE_MARKER, PICTURE_MARKER, ARROW_MARKER, SIMPLE_LINE, SIMPLE_FILL, MULTI_LAYER, TEXT
    }

    private transient SymbolDef def;
    private transient long ownHandle;

    protected Symbol() {
    }

    /** Takes over the engine symbol of the handle (the handle itself is released). */
    protected Symbol(long handle) {
        def = SymbolDef.of(handle);
        Handles.release(handle);
    }

    Symbol(SymbolDef def) {
        this.def = def;
    }

    /** A view of the engine symbol of the handle (which it takes over), of its kind's class; null for 0. */
    public static Symbol create(long handle) {
        SymbolDef def = SymbolDef.of(handle);
        Handles.release(handle);
        return def == null ? null : of(def);
    }

    static Symbol of(SymbolDef def) {
        switch (def.kind) {
            case SymbolDef.SIMPLE_MARKER: return new SimpleMarkerSymbol(def.weakHandle());
            case SymbolDef.PICTURE_MARKER: return new PictureMarkerSymbol(def);
            case SymbolDef.ARROW_MARKER: return new ArrowMarkerSymbol(def);
            case SymbolDef.SIMPLE_LINE: return new SimpleLineSymbol(def);
            case SymbolDef.SIMPLE_FILL: return new SimpleFillSymbol(def);
            case SymbolDef.MULTI_LAYER: return new MultiLayerSymbol(def);
            default: return new TextSymbol(def);
        }
    }

    @Override
    public synchronized long getHandle() {
        if (def == null)
            return 0;
        if (ownHandle == 0 || Handles.get(ownHandle) != def)
            ownHandle = Handles.putWeak(def);
        return ownHandle;
    }

    /** The engine symbol (of getHandle(), so that views that override it are followed). */
    SymbolDef def() {
        return SymbolDef.of(getHandle());
    }

    /** The engine symbol of a symbol, for the engine's own drawing. */
    public static SymbolDef defOf(Symbol symbol) {
        return symbol == null ? null : symbol.def();
    }

    /** The engine symbol lives as long as a view or another symbol holds it. */
    @Override
    protected void onDispose() {
    }

    public Type getType() {
        return Type.values()[def().kind];
    }

    /** The symbol drawn for a sample geometry of the type, at its size in millimetres (scaled down to fit). */
    public Bitmap getThumbnail(int width, int height, Geometry.Type geometryType) {
        float pxPerMm = SDK.getContext().getResources().getDisplayMetrics().xdpi / 25.4f;
        return def().thumbnail(width, height, geometryType == null ? SymbolDef.POINT : geometryType.ordinal(), pxPerMm);
    }

    /** The symbol with its type, as the bytes that load(byte[]) reads back. */
    public ByteArrayOutputStream saveWithTypeInfo() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeUTF(getType().name());
            out.writeObject(def());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes;
    }

    /** A symbol saved by saveWithTypeInfo; null when the bytes hold none. */
    public static Symbol load(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            Type.valueOf(in.readUTF());
            return of((SymbolDef) in.readObject());
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        write(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        read(in);
    }

    /** Reads what write wrote: the default fields, then the engine symbol. */
    protected void read(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        try (ObjectInputStream engine = new ObjectInputStream(new ByteArrayInputStream(data))) {
            def = (SymbolDef) engine.readObject();
        }
    }
}
