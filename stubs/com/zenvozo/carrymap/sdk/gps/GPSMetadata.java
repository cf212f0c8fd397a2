// Stand-in for the map engine's GPSMetadata: the name, description and time of a GPX element.
package com.zenvozo.carrymap.sdk.gps;

import java.io.Serializable;
import java.util.Calendar;

public class GPSMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String descrption;
    private Calendar date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescrption() {
        return descrption;
    }

    public void setDescrption(String descrption) {
        this.descrption = descrption;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
