package com.zenvozo.cm_catalog;

import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.web_utils.stream.Percent;
import com.zenvozo.web_utils.stream.ProgressHandler;

/**
 * Callers check isSuitable before calling past. The shown implementations throw
 * IllegalArgumentException for sources they cannot handle.
 */
public interface PasteScanner extends Scanner {

    /**
     * Is the source suitable for pasting
     *
     * @param source source
     * @return true if source is suitable for pasting, false - if it's not
     */
    boolean isSuitable(Source source);

    /**
     * Copy/move object to source
     *
     * @param source   destination source
     * @param object   object
     * @param isMove   is move
     * @param listener progress listener
     * @return new source
     */
    Source past(Source source, Source object, boolean isMove, ProgressHandler<Percent> listener) throws Exception;
}
