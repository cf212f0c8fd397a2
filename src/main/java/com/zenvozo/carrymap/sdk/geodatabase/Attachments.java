package com.zenvozo.carrymap.sdk.geodatabase;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.common.TrackCancel;

import java.io.InputStream;

/**
 * 要素类/表的附件 <br>
 */
public class Attachments extends RCNativeObject {

    /**
     *构造 <br>
     * @param table - 要素类/表 <br>
     * @param attachmentTable - 存放附件的表 <br>
     */
    public Attachments(Table table, Table attachmentTable) {
        // A null attachment table is passed as handle 0. The feature table itself must not be
        // null.
        super(Native.AttachmentsCreate(table.getHandle(),
                attachmentTable == null ? 0L : attachmentTable.getHandle()));
    }

    /**
     * 存放附件的表<br>
     * @return 存放附件的表<br>
     */
    public Table getAttachmentTable() {
        // Handle 0 means there is no attachment table. Each call wraps the handle in a new Table
        // object.
        long handle = Native.AttachmentsGetAttachmentTable(getHandle());
        if (handle != 0L) {
            return new Table(handle);
        } else {
            return null;
        }
    }

    /**
     * 创建存放附件的表<br>
     * @param tables - 表的通用字段列表<br>
     * @return 创建是否成功<br>
     */
    public boolean createAttachmentTable(Object[] tables) {
        return Native.AttachmentsCreateAttachmentTable(getHandle(), tables,
                false);
    }

    /**
     * 创建存放附件的表<br>
     * @return 创建是否成功<br>
     */
    public boolean createAttachmentTable() {
        // Same as the overload above, with an empty field list instead of null.
        return Native.AttachmentsCreateAttachmentTable(getHandle(),
                new Object[] {}, false);
    }

    /**
     * 得到附件<br>
     * @param OID - 对象ID<br>
     * @param useRelationship - 如果为true，把这个要素类所有属性 <br>
     * @return 要素或要素表的属性游标<br>
     **/
    public Cursor getAttachment(long OID, boolean useRelationship) {
        long handle = Native.AttachmentsGetAttachment(getHandle(), OID,
                useRelationship);
        if (handle != 0L) {
            // The cursor is bound to the attachment table and an empty QueryFilter. The table may
            // be null if none exists. Returns null when the native call yields 0.
            return new Cursor(handle, this.getAttachmentTable(),
                    new QueryFilter());
        } else {
            return null;
        }
    }

    /**
     * 获取不同的附件<br>
     * @param OID - 对象ID <br>
     * @param useRelationship - 如果为true，把这个要素类所有属性添加到光标 <br>
     * @return 独特的附件的附件游标<br>
     */
    public Cursor getAttachments(long OID, boolean useRelationship) {
        long handle = Native.AttachmentsGetAttachments(getHandle(), OID,
                useRelationship);
        if (handle != 0L) {
            return new Cursor(handle, this.getAttachmentTable(),
                    new QueryFilter());
        } else {
            return null;
        }
    }

    /**
     * 将符合筛选器中的要素的所有附件通过一个游标连接在一起<br>
     * @param filter - 要素的过滤器<br>
     * @param useRelationship- 如果为true，把这个要素类所有属性添加到光标中<br>
     * @return 要素的附件游标对<br>
     */
    public Cursor getAttachmentsByFilter(QueryFilter filter,
                                         boolean useRelationship) {
        long handle = Native.AttachmentsGetAttachmentsByFilter(getHandle(),
                filter.getHandle(), useRelationship);
        if (handle != 0L) {
            // The cursor keeps the caller's filter. The filter must not be null, because its
            // handle is read before the native call.
            return new Cursor(handle, this.getAttachmentTable(),
                    filter);
        } else {
            return null;
        }
    }

    /**
     *添加附件<br>
     * @param OID - 要素ID
     * @param name - 文件名
     * @param contentType - 内容的mime类型
     * @param byteCount - 内容大小
     * @param content - 附件的二进制内容
     */
    public long add(long OID, String name, String contentType,
                    long byteCount, InputStream content) {
        // Passes an empty field array rather than null.
        return Native.AttachmentsAdd(getHandle(), OID, name, contentType,
                byteCount, content, new Object[] {});
    }

    /**
     *添加附件<br>
     * @param OID - 要素ID <br>
     * @param name - 文件名 <br>
     * @param contentType - 内容的mime类型 <br>
     * @param byteCount - 内容大小 <br>
     * @param content - 附件的二进制内容 <br>
     * @param fieldValues - 包含属性数组想添加到附件表 <br>
     */
    public long add(long OID, String name, String contentType,
                    long byteCount, InputStream content, Object[] fieldValues) {
        return Native.AttachmentsAdd(getHandle(), OID, name, contentType,
                byteCount, content, fieldValues);
    }

    /**
     * 移除属性<br>
     * @param OID - 更新附件的要素ID<br>
     * @param attachmentID- 移除的属性ID<br>
     */
    public void remove(long OID, long attachmentID) {
        Native.AttachmentsRemove(getHandle(), OID, attachmentID);
    }

    /**
     * 创建拷贝属性<br>
     * @param workspace - 创建数据集的工作空间<br>
     * @param quantized - 拷贝后生成的量化数据集<br>
     * @param queryFilter - 附件筛选器功能。此过滤器适用于要素类中的要素；将这些要素的相关属性复制到新的数
     *          据集时，这些属性将成为筛选的对象<br>
     * @param pTrackCancel - 追踪取消的要素<br>
     * @param outCoord - 如果为true，它包括输出坐标域<br>
     * @param outEnv- 如果为true，它包括输出环境<br>
     * @param outDate - 如果为true，它包括输出日期值<br>
     * @param outDerivedValues
     *            - 如果为true，则包含来自控制点的输出派生值 <br>
     * @return 复制是否成功<br>
     */
    public boolean copy(Workspace workspace, String quantized,
                        QueryFilter queryFilter, TrackCancel pTrackCancel, boolean outCoord,
                        boolean outEnv, boolean outDate, boolean outDerivedValues) {
        // A null filter or a null track cancel becomes handle 0. The workspace must not be null.
        return Native.AttachmentsCopy(
                getHandle(),
                workspace.getHandle(),
                quantized,
                queryFilter == null ? 0L : queryFilter.getHandle(),
                pTrackCancel == null ? 0L : pTrackCancel.getHandle(), outCoord,
                outEnv, outDate, outDerivedValues);
    }

    /**
     * 创建拷贝属性<br>
     * @param workspace  - 创建数据集的工作空间 <br>
     * @param quantized - 拷贝后生成的量化数据集 <br>
     * @param queryFilter - 附件筛选器功能。此过滤器适用于要素类中的要素；将这些要素的相关属性复制到新的数据
     *          集时，这些属性将成为筛选的对象 <br>
     * @param pTrackCancel - 追踪取消的要素 <br>
     * @return 复制是否成功 <br>
     */
    public boolean copy(Workspace workspace, String quantized,
                        QueryFilter queryFilter, TrackCancel pTrackCancel) {
        // Defaults: outCoord false, outEnv true, outDate false, outDerivedValues true.
        return copy(workspace, quantized, queryFilter, pTrackCancel, false,
                true, false, true);
    }
}
