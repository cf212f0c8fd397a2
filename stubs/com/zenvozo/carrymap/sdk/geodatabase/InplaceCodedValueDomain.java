// Stand-in for the map engine's InplaceCodedValueDomain: the allowed values of a field, each a code (the
// stored value) with a name (what is shown).
package com.zenvozo.carrymap.sdk.geodatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InplaceCodedValueDomain implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public void addCode(Object value, String name) {
        values.add(value);
        names.add(name);
    }

    public int getCodeCount() {
        return values.size();
    }

    public String getCodeName(int index) {
        return names.get(index);
    }

    public Object getCodeValue(int index) {
        return values.get(index);
    }
}
