package com.zenvozo.carrymap.sdk.geodatabase.row.metadata;

import com.zenvozo.web_utils.json.JData;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * The ProtectionOptions class contains properties of Geodatabase item protection. <br>
 *ProtectionOptions类包含Geodatabase项目保护的属性。<br>
 */
public class ProtectionOptions implements Serializable, JData {
    private static final long serialVersionUID = -8141883715161785891L;
    /**
     * This enumeration includes the bit indices of the protection flags
     * in the "flag" value.
     */
    public enum ProtectionFlag {
        /**
         *  The value for the flag which shows whether the view is
         * protected by a password.
         */
        PASSWORD_FLAG(0),

        /**
         * The value for the flag which shows whether the view is
         * protected by a device id.
         */
        DEVICEID_FLAG(1),

        /**
         *  The value for the flag which shows whether the view is
         * protected by a start date.
         */
        START_DATE_FLAG(2),

        /**
         *  The value for the flag which shows whether the view is
         * protected by an expiry date.
         */
        EXPIRE_DATE_FLAG(3),

        /**
         *  The value for the flag which shows whether the view is protected by a key.
         */
        KEY(4);

        /**
         * A bit index, not a mask; the mask is 1 << value. For example, KEY has index 4 and mask
         * 16.
         */
        final int value;
        ProtectionFlag(int value) {
            this.value = value;
        }
    }
    private Long startDate, expireDate; // Stores the start and end dates used to control access to a protected item.
    private boolean isProtectedByStartDate, isProtectedByKey, 
      isProtectedByExpireDate, isProtectedByDeviceId, isProtectedByPassword;
    
    /**
     * Initializes a new instance of the ProtectionOptions class with settings indicated by the specified flag and dates.
     * @param flag - The integer value that indicates the protection along with other properties in Dates.
     * @param startDate - The startDate.
     * @param expireDate - The expireDate.
     */
    public ProtectionOptions(int flag, GregorianCalendar startDate, GregorianCalendar expireDate) {
        // Each field tests one bit of flag. For example, flag 12 (4 + 8) sets only the start date
        // and expire date fields.
        this.isProtectedByStartDate = (flag & (1 << ProtectionFlag.START_DATE_FLAG.value)) != 0;
        this.isProtectedByExpireDate = (flag & (1 << ProtectionFlag.EXPIRE_DATE_FLAG.value)) != 0;
        this.isProtectedByDeviceId = (flag & (1 << ProtectionFlag.DEVICEID_FLAG.value)) != 0;
        this.isProtectedByPassword = (flag & (1 << ProtectionFlag.PASSWORD_FLAG.value)) != 0;
        this.isProtectedByKey = (flag & (1 << ProtectionFlag.KEY.value)) != 0;
        // Stored as epoch milliseconds; a null calendar stays null.
        this.startDate = startDate != null ? Long.valueOf(startDate.getTimeInMillis()) : null;
        this.expireDate = expireDate != null ? Long.valueOf(expireDate.getTimeInMillis()) : null;
    }
    
    /**
     * Gets the start date for which the protection is valid. <br>
     * @return The date if set, otherwise null.
     */
    public Long getStartDate() {
        // A value of 0 ms is treated as unset, the same as null.
        return this.startDate == null || this.startDate == 0 ? null : this.startDate;
    }
    
    /**
     * Gets the expire date for which the protection is no longer valid. <br>
     * @return The date if set, otherwise null.
     */
    public Long getExpireDate() {
        return this.expireDate == null || this.expireDate == 0 ? null : this.expireDate;
    }
    
    /**
     * Gets a value indicating whether the geodatabase item is protected by a key
     * @return true if the geodatabase item is protected by a key; otherwise false.
     */
    public boolean isProtectedByKey() {
        // Key, device id and password protection depend only on the flag bits.
        return this.isProtectedByKey;
    }
    
    /**
     * Gets a value indicating whether the geodatabase item is protected by a
     * start date & time. <br>
     * @return true if the geodatabase item is protected by a start date & time; otherwise false.
     */
    public boolean isProtectedByStartDate() {
        // The flag bit alone is not enough; a start date that is neither null nor 0 is also
        // required.
        return this.isProtectedByStartDate && this.getStartDate() != null;
    }

    /**
     * Gets a value indicating whether the geodatabase item is protected by an expire date & time. <br>
     * @return true if the geodatabase item is protected by an expire date & time; otherwise false.
     */
    public boolean isProtectedByExpireDate() {
        // Requires both the flag bit and an expire date that is neither null nor 0.
        return this.isProtectedByExpireDate && this.getExpireDate() != null;
    }

    /**
     * Gets a value indicating whether the geodatabase item is protected by a DeviceId. <br>
     * @return true if the geodatabase item is protected by a DeviceId; otherwise false.
     */
    public boolean isProtectedByDeviceId() {
        return this.isProtectedByDeviceId;
    }

    /**
     * Gets a value indicating whether the geodatabase item is protected by a password. <br>
     * @return true if the geodatabase item is protected by a password; otherwise false.
     */
    public boolean isProtectedByPassword() {
        return this.isProtectedByPassword;
    }
}
