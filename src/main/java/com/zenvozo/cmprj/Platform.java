/*
 * Records one client platform and the minimum client version that can open the project. Platform
 * ids are written to XML by their display names through IDTransformer, for example ANDROID as
 * "Android".
 */
package com.zenvozo.cmprj;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.transform.Transform;

@Root(name = "Platform")
public class Platform implements Serializable {

    private static final long serialVersionUID = 7981107836675493125L;

    @Attribute
    private ID id;

    @Attribute(name = "minClientVersion")
    private String version;

    public Platform() {
    }

    public Platform(ID id, String version) {
        this.id = id;
        this.version = version;
    }

    public ID getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public enum ID {

        IOS("iOS"),
        ANDROID("Android"),
        DESKTOP("Desktop"),
        MAC_OS("MacOS"),
        WINDOWS("Windows"),
        WIN_PHONE("WinPhone");

        public final String name;

        ID(String name) {
            this.name = name;
        }

        /**
         * Matches the display name exactly, so "android" fails. An unknown name throws, which
         * makes reading the whole project file fail.
         */
        public static ID find(String name) {
            for (ID id : values()) {
                if (id.name.equals(name))
                    return id;
            }
            throw new IllegalArgumentException("Unknown type id by specified name: " + name);
        }
    }

    public static class IDTransformer implements Transform<ID> {

        @Override
        public ID read(String s) throws Exception {
            return ID.find(s);
        }

        @Override
        public String write(ID id) throws Exception {
            return id.name;
        }
    }
}
