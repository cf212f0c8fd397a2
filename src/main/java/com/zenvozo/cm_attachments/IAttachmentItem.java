/*
 * Attachment item that can be serialized and reports its name.
 */
package com.zenvozo.cm_attachments;

import java.io.Serializable;

public interface IAttachmentItem extends Serializable {
    String getName();
}
