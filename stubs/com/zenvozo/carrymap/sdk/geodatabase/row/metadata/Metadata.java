// Stand-in for the map engine's map Metadata: the descriptive properties of a map file, read from its
// PropertySet (keys as named below).
package com.zenvozo.carrymap.sdk.geodatabase.row.metadata;

import com.zenvozo.carrymap.sdk.common.PropertySet;

import java.io.Serializable;

public class Metadata implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "Name", CREATION_DATE = "CreationDate", DESCRIPTION = "Description",
            PUBLISHER = "Publisher", AUTHOR = "Author", ADDITIONAL_INFO = "AdditionalInfo", COMPANY = "Company",
            URL = "Url", EMAIL = "Email";

    private final String name, creationDate, description, publisher, author, additionalInfo, company, url, email;

    public Metadata(PropertySet properties) {
        name = text(properties, NAME);
        creationDate = text(properties, CREATION_DATE);
        description = text(properties, DESCRIPTION);
        publisher = text(properties, PUBLISHER);
        author = text(properties, AUTHOR);
        additionalInfo = text(properties, ADDITIONAL_INFO);
        company = text(properties, COMPANY);
        url = text(properties, URL);
        email = text(properties, EMAIL);
    }

    private static String text(PropertySet properties, String key) {
        Object value = properties.getProperty(key);
        return value == null ? "" : value.toString();
    }

    public String getName() {
        return name;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getAuthor() {
        return author;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getCompany() {
        return company;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }
}
