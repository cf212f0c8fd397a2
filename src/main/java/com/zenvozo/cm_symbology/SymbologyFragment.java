/*
 * Contract for symbology editor fragments, which SymbologyActivity.finish asks to save.
 */
package com.zenvozo.cm_symbology;

/**
 * 符号化Fragment接口，定义了Fragment的保存方法。
 */
public interface SymbologyFragment {
    void onSave();
}
