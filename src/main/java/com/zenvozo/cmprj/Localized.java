/*
 * Holds one language's project name, author and description for XML mapping with Simple XML. The
 * language is an attribute, the name a required element, and author and description are optional
 * elements. The no-argument constructor lets the serializer create an instance before filling its
 * fields. Author and description have no setters, so they are set only through that XML mapping.
 */
package com.zenvozo.cmprj;

import java.io.Serializable;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A project's name, author and description in one language.
 */
@Root(name = "Localized")
public class Localized implements Serializable {

    private static final long serialVersionUID = 2617404216578851013L;

    @Attribute
    private Locale lang;

    @Element(name = "Name")
    private String name;

    @Element(name = "Author", required = false)
    private String author;

    @Element(name = "Description", required = false)
    private String description;

    public Localized() {
    }

    public Localized(Locale lang, String name) {
        this.lang = lang;
        this.name = name;
    }

    public Locale getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }
}
