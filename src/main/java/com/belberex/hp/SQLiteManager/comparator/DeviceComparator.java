package com.belberex.hp.SQLiteManager.comparator;

import com.belberex.hp.SQLiteManager.greendao.model.Device;

import java.util.Comparator;

/**
 * 设备排序: online devices (deviceState 1) before offline ones, then in the order they were
 * stored (ascending _id; a device never saved, with a null id, comes last).
 */
public class DeviceComparator implements Comparator<Device> {

    @Override
    public int compare(Device lhs, Device rhs) {
        int lhsOnline = lhs.getDeviceState() == 1 ? 1 : 0;
        int rhsOnline = rhs.getDeviceState() == 1 ? 1 : 0;
        if (lhsOnline != rhsOnline) {
            return rhsOnline - lhsOnline;
        }
        Long lhsId = lhs.getId();
        Long rhsId = rhs.getId();
        if (lhsId == null || rhsId == null) {
            return lhsId == null ? (rhsId == null ? 0 : 1) : -1;
        }
        return lhsId.compareTo(rhsId);
    }
}
