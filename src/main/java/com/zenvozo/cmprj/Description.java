/*
 * Holds a project's localized descriptions and the default language, and lets the XML persister
 * store locales as "language_country" text. A lookup falls back to the default language when the
 * requested one is absent.
 */
package com.zenvozo.cmprj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.transform.Transform;

public class Description implements Serializable {

    private static final long serialVersionUID = -3877446794911960309L;

    @Attribute
    private Locale defaultLang;

    @ElementList(name = "Localized")
    private ArrayList<Localized> localizations;

    public Description() {
    }

    public Description(Locale defaultLang, ArrayList<Localized> localizations) {
        this.defaultLang = defaultLang;
        this.localizations = localizations;
    }

    public Locale getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(Locale defaultLang) {
        this.defaultLang = defaultLang;
    }

    public ArrayList<Localized> getLocalizations() {
        return localizations;
    }

    public Localized getLocalized(Locale lang) {
        // Tries an exact language match first; failing that it recurses once with the default
        // language. For entries [en] with default en, asking for fr finds nothing, so it retries
        // with en and returns that entry. If en is missing too, the second pass stops at the check
        // below and returns null.
        for (Localized localized : localizations)
            if (localized.getLang().equals(lang))
                return localized;
        // the default language itself is missing: stop falling back
        if (lang == defaultLang || (lang != null && lang.equals(defaultLang)))
            return null;
        return getLocalized(defaultLang);
    }

    public static class LocaleTransformer implements Transform<Locale> {

        @Override
        public Locale read(String localeStr) throws Exception {
            // "en_US" gives Locale("en","US") and "en" gives Locale("en",""). Written "en_" reads
            // back the same, because split drops trailing empty strings.
            String[] parts = localeStr.split("_");
            return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        }

        @Override
        public String write(Locale value) throws Exception {
            return value.getLanguage() + "_" + value.getCountry();
        }
    }
}
