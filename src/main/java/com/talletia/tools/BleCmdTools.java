/*
 * Builds and parses the byte frames exchanged with the Bluetooth device, and checks whether
 * Bluetooth LE is available. Every outgoing command goes through createCmd, which wraps a payload
 * built with the little-endian setValue helpers in a length byte, a command byte, a CRC16 checksum
 * and a 0xFF terminator. Incoming record dumps are decoded by parseSynchronizeData, which reads
 * the same byte order through getValue and getFloatValue. The TALLETIA_CMD_* codes name the frame
 * types.
 */
package com.talletia.tools;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 创建指定指令
 */
public class BleCmdTools {

    // 数据类型
    // 8位数据
    public static final int FORMAT_UINT8 = 0x11;
    // 16位数据
    public static final int FORMAT_UINT16 = 0x12;
    // 32位数据
    public static final int FORMAT_UINT32 = 0x14;
    // 浮点数据
    public static final int FORMAT_FLOAT = 0x16;

    // 蓝牙指令列表
    public static final int TALLETIA_CMD_MESSAGE = 0x01;
    public static final int TALLETIA_CMD_INCOMING_CALL_END = 0x02;
    public static final int TALLETIA_CMD_SYNC_TIME = 0x10;
    public static final int TALLETIA_CMD_CYCLING_START = 0x21;
    public static final int TALLETIA_CMD_CYCLING_END = 0x22;
    public static final int TALLETIA_CMD_CYCLING_UPDATE_DURATION = 0x23;
    public static final int TALLETIA_CMD_CYCLING_UPDATE_LOCATION = 0x24;
    public static final int TALLETIA_CMD_UPDATE_USERINFO = 0x31;
    public static final int TALLETIA_CMD_SYNCHRONIZE_DATA = 0x32;
    public static final int TALLETIA_CMD_SYNCHRONIZE_OPTION = 0x33;
    public static final int TALLETIA_CMD_UPDATE_PREVIEW_WATCH_STYLE = 0x34;
    public static final int TALLETIA_CMD_UPDATE_WATCH_STYLE = 0x35;
    public static final int TALLETIA_CMD_RECEIVE_END_CALL = 0x82;
    public static final int TALLETIA_CMD_RECEIVE_SYNCHRONIZE_START = 0x83;
    public static final int TALLETIA_CMD_RECEIVE_SYNCHRONIZE_DATA = 0x84;
    public static final int TALLETIA_CMD_RECEIVE_SYNCHRONIZE_END = 0x85;
    public static final int TALLETIA_CMD_RECEIVE_PEDSTEAL_STATE_CHANGE = 0x86;
    public static final int TALLETIA_CMD_RECEIVE_CYCLING_DATA = 0x87;


    public static final int TALLETIA_MESSAGE_EVENT_CALL = 0x00;
    public static final int TALLETIA_MESSAGE_EVENT_QQ = 0x01;
    public static final int TALLETIA_MESSAGE_EVENT_WECHAT = 0x02;

    public static final int TALLETIA_SYNCHRONIZE_OPTION_SUCCESS = 0x01;
    public static final int TALLETIA_SYNCHRONIZE_OPTION_FAILED = 0x02;
    public static final int TALLETIA_SYNCHRONIZE_OPTION_CANCEL = 0x03;

    /**
     * Writes the low bytes of intValue little-endian at offset: one, two or four bytes, depending
     * on formatType. Any other format, FORMAT_FLOAT included, writes nothing and returns false.
     * Wider values are truncated, so 0x1234 written as FORMAT_UINT8 stores 0x34. There is no
     * bounds check, so an offset plus width past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean setValue(byte[] value, int intValue, int formatType, int offset) {
        switch (formatType) {
            case FORMAT_UINT8: {
                value[offset] = (byte) (intValue & 0xFF);
                break;
            }
            case FORMAT_UINT16: {
                value[offset++] = (byte) (intValue & 0xFF);
                value[offset] = (byte) ((intValue >> 8) & 0xFF);
                break;
            }
            case FORMAT_UINT32: {
                value[offset++] = (byte) (intValue & 0xFF);
                value[offset++] = (byte) ((intValue >> 8) & 0xFF);
                value[offset++] = (byte) ((intValue >> 16) & 0xFF);
                value[offset] = (byte) ((intValue >> 24) & 0xFF);
                break;
            }
            default: {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the raw IEEE 754 bits of fvalue as a four-byte little-endian value, which is the form
     * getFloatValue reads back.
     */
    public static boolean setValue(byte[] value, float fvalue, int offset) {
        return setValue(value, Float.floatToIntBits(fvalue), FORMAT_UINT32, offset);
    }

    /**
     * Reads a little-endian value at offset. UINT8 and UINT16 come back unsigned. UINT32 fills all
     * 32 bits, so the bytes FF FF FF FF read as -1. An unknown format returns 0, which looks the
     * same as a stored zero.
     */
    public static int getValue(byte[] value, int formatType, int offset) {
        int ret = 0;

        switch (formatType) {
            case FORMAT_UINT8: {
                ret = value[offset] & 0xFF;
                break;
            }

            case FORMAT_UINT16: {
                ret = value[offset++] & 0xFF;
                ret |= ((value[offset] & 0xFF) << 8);
                break;
            }

            case FORMAT_UINT32: {
                ret = value[offset++] & 0xFF;
                ret |= ((value[offset++] & 0xFF) << 8);
                ret |= ((value[offset++] & 0xFF) << 16);
                ret |= ((value[offset] & 0xFF) << 24);
                break;
            }

            default:
                break;
        }

        return ret;
    }

    /**
     * Rebuilds a float from four little-endian bytes; the shifted parts never overlap, so + gives
     * the same result as |.
     */
    public static float getFloatValue(byte[] value, int offset) {
        return Float.intBitsToFloat(unsignedByteToInt(value[offset])
                + (unsignedByteToInt(value[offset + 1]) << 8)
                + (unsignedByteToInt(value[offset + 2]) << 16)
                + (unsignedByteToInt(value[offset + 3]) << 24));
    }

    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * 创建自定义指令
     *
     * @param cmd     指令
     * @param payload 有效数据
     */
    public static byte[] createCmd(int cmd, byte[] payload) {
        // Frame layout: length byte, command byte, payload, CRC16 as two little-endian bytes, then
        // 0xFF. For a 4-byte payload the array is 9 bytes long, byte 0 holds 6, and the CRC covers
        // bytes 0 to 5 and is stored at bytes 6 and 7.
        byte[] value = new byte[payload.length + 5];
        setValue(value, value.length - 3, FORMAT_UINT8, 0);
        setValue(value, cmd, FORMAT_UINT8, 1);
        System.arraycopy(payload, 0, value, 2, payload.length);
        // The checksum covers the length byte, the command and the payload, so it has to be
        // computed after all three are written.
        setValue(value, CRC16.compute(value, value.length - 3), FORMAT_UINT16, value.length - 3);
        setValue(value, 0xFF, FORMAT_UINT8, value.length - 1);
        return value;
    }

    /**
     * 创建同步时间和日期指令
     */
    public static byte[] createSyncDateTimeCmd() {
        // Payload: the year as two little-endian bytes, then month, day, hour (24-hour clock),
        // minute and second at one byte each, and a final zero byte. The whole frame is 13 bytes.
        byte[] dateTime = new byte[8];
        Calendar cald = Calendar.getInstance();
        setValue(dateTime, cald.get(Calendar.YEAR), FORMAT_UINT16, 0);
        // Calendar.MONTH counts from 0, so March is sent as 3.
        setValue(dateTime, cald.get(Calendar.MONTH) + 1, FORMAT_UINT8, 2);
        setValue(dateTime, cald.get(Calendar.DAY_OF_MONTH), FORMAT_UINT8, 3);
        setValue(dateTime, cald.get(Calendar.HOUR_OF_DAY), FORMAT_UINT8, 4);
        setValue(dateTime, cald.get(Calendar.MINUTE), FORMAT_UINT8, 5);
        setValue(dateTime, cald.get(Calendar.SECOND), FORMAT_UINT8, 6);
        setValue(dateTime, 0, FORMAT_UINT8, 7);
        return createCmd(TALLETIA_CMD_SYNC_TIME, dateTime);
    }

    /**
     * 创建同步时间和日期的内容
     */
    public static byte[] createSyncDateTimeValue() {
        // Builds the same eight bytes as createSyncDateTimeCmd but without the frame; the two
        // layouts are written separately, so a change to one must be made in the other.
        byte[] dateTime = new byte[8];
        Calendar cald = Calendar.getInstance();
        setValue(dateTime, cald.get(Calendar.YEAR), FORMAT_UINT16, 0);
        setValue(dateTime, cald.get(Calendar.MONTH) + 1, FORMAT_UINT8, 2);
        setValue(dateTime, cald.get(Calendar.DAY_OF_MONTH), FORMAT_UINT8, 3);
        setValue(dateTime, cald.get(Calendar.HOUR_OF_DAY), FORMAT_UINT8, 4);
        setValue(dateTime, cald.get(Calendar.MINUTE), FORMAT_UINT8, 5);
        setValue(dateTime, cald.get(Calendar.SECOND), FORMAT_UINT8, 6);
        setValue(dateTime, 0, FORMAT_UINT8, 7);
        return dateTime;
    }

    public static byte[] createUpdateCyclingDurationCmd(int duration) {
        byte[] durationValue = new byte[4];
        // The int duration fills all four bytes little-endian, with no unit conversion here.
        setValue(durationValue, duration, FORMAT_UINT32, 0);
        return createCmd(TALLETIA_CMD_CYCLING_UPDATE_DURATION, durationValue);
    }

    public static byte[] createUpdateCyclingLocationCmd(int distance, float speed, float lon, float lat) {
        int offset = 0;
        // The 16-byte payload holds distance as UINT32, then speed, longitude and latitude as
        // float bits, four bytes each in that order.
        byte[] locationValue = new byte[16];
        setValue(locationValue, distance, FORMAT_UINT32, offset);

        offset += 4;
        setValue(locationValue, speed, offset);

        offset += 4;
        setValue(locationValue, lon, offset);

        offset += 4;
        setValue(locationValue, lat, offset);

        return createCmd(TALLETIA_CMD_CYCLING_UPDATE_LOCATION, locationValue);
    }

    /**
     * One event byte, a TALLETIA_MESSAGE_EVENT_* value, then data. data must be at most 252 bytes so
     * the frame's length byte does not wrap.
     */
    public static byte[] createMessage(int event, byte[] data) {
        byte[] payload = new byte[data.length + 1];
        setValue(payload, event, FORMAT_UINT8, 0);
        System.arraycopy(data, 0, payload, 1, data.length);
        return createCmd(TALLETIA_CMD_MESSAGE, payload);
    }

    public static byte[] createSyncCyclingDataCmd() {
        // An empty payload gives a five-byte frame whose length byte is 2 and whose CRC covers
        // only the length and command bytes.
        byte[] data = new byte[0];
        return createCmd(TALLETIA_CMD_SYNCHRONIZE_DATA, data);
    }

    public static byte[] createSyncOptionCmd(int type, int param) {
        byte[] data = new byte[2];
        // Only the low eight bits of type and of param are kept.
        setValue(data, type, FORMAT_UINT8, 0);
        setValue(data, param, FORMAT_UINT8, 1);
        return createCmd(TALLETIA_CMD_SYNCHRONIZE_OPTION, data);
    }

    /**
     * XORs the first len bytes. Each byte is sign-extended first, so a single 0x80 gives -128
     * rather than 128. A len larger than data.length throws.
     */
    public static int xor(byte[] data, int len) {
        int ret = 0x00;

        for (int i = 0; i < len; i++) {
            ret = ret ^ data[i];
        }

        return ret;
    }

    /**
     * 当前蓝牙是否已开启
     *
     * @param context 本地绑定Context.
     * @return true 蓝牙可使用， false反之
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isBLEEnabled(Context context) {
        // The version check runs first, so BluetoothManager, which needs API 18, is never touched
        // on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || !context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        final BluetoothManager bm =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bm.getAdapter();
        // getAdapter returns null when the device has no Bluetooth adapter, and that case is
        // treated the same as Bluetooth being switched off.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * 检查终端是否支持蓝牙4.0
     *
     * @param context 本地绑定Context.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isBLESupported(Context context) {
        // Unlike isBLEEnabled, this ignores the adapter state, so it returns true even while
        // Bluetooth is switched off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 解析同步的骑行记录数据
     *
     * @param data 蓝牙收到的同步数据
     */
    public static ArrayList<RecordModel> parseSynchronizeData(byte[] data) {
        // The input is a stream of 12-byte track points (speed, latitude and longitude floats).
        // Each run of points is closed by a 36-byte header that starts with the marker 0x12345678
        // and carries the start and end times, max speed, distance, duration and the byte count of
        // the points before it. For example, 24 bytes of points followed by a header whose count
        // is 24 give one record with two track points.
        ArrayList<RecordModel> datas = new ArrayList<RecordModel>();

        // Null or empty input returns an empty list, never null.
        if (data == null || data.length <= 0) {
            return datas;
        }

        int offset = 0;
        int dataLength = 0;
        final int unitSize = 12;
        int length = data.length;
        // One Calendar, in the default time zone, is reused for every timestamp, and each date and
        // time field is set again each time.
        Calendar c = Calendar.getInstance();
        RecordModel record = null;
        TrackModel track = null;
        record = new RecordModel();
        record.track = new ArrayList<TrackModel>();

        try {
            while (offset < length) {
                // 记录头标志
                if (getValue(data, FORMAT_UINT32, offset) == 0x12345678) {
                    offset += 4;
                    c.set(Calendar.YEAR, getValue(data, FORMAT_UINT16, offset));
                    offset += 2;
                    // The stored month counts from 1, while Calendar counts from 0.
                    c.set(Calendar.MONTH, getValue(data, FORMAT_UINT8, offset) - 1);
                    offset += 1;
                    c.set(Calendar.DAY_OF_MONTH, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.HOUR_OF_DAY, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.MINUTE, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.SECOND, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.MILLISECOND, 0);
                    // This step skips the eighth timestamp byte, which is never read; setting
                    // MILLISECOND consumes no input.
                    offset += 1;
                    record.startTime = c.getTimeInMillis();

                    c.set(Calendar.YEAR, getValue(data, FORMAT_UINT16, offset));
                    offset += 2;
                    c.set(Calendar.MONTH, getValue(data, FORMAT_UINT8, offset) - 1);
                    offset += 1;
                    c.set(Calendar.DAY_OF_MONTH, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.HOUR_OF_DAY, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.MINUTE, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.SECOND, getValue(data, FORMAT_UINT8, offset));
                    offset += 1;
                    c.set(Calendar.MILLISECOND, 0);
                    offset += 1;
                    record.endTime = c.getTimeInMillis();

                    float maxSpeed = getFloatValue(data, offset);
                    offset += 4;
                    float distance = (getFloatValue(data, offset));
                    offset += 4;
                    int duration = getValue(data, FORMAT_UINT32, offset);
                    offset += 4;
                    int pointsLength = getValue(data, FORMAT_UINT32, offset);
                    offset += 4;

                    // The header's byte count must equal the point bytes read since the previous
                    // header. On a mismatch, parsing stops, the pending points are dropped and
                    // only the earlier records are returned.
                    if (dataLength != pointsLength) {
                        break;
                    }

                    dataLength = 0;
                    record.title = "";
                    record.description = "";
                    // Distance arrives as a float and is truncated, so 1234.9 becomes 1234.
                    record.distance = (int) distance;
                    record.duration = duration;
                    record.maxSpeed = maxSpeed;
                    record.privacy = 1;
                    record.type = Constants.TALLETIA_TYPE_LOCAL;
                    record.tripId = -1;
                    // A record is added only once its header matches; after that, a fresh record
                    // collects the next run of points.
                    datas.add(record);
                    record = new RecordModel();
                    record.track = new ArrayList<TrackModel>();
                } else {
                    // Any four bytes other than the marker begin a point. Here latitude is read
                    // before longitude, the reverse of the order createUpdateCyclingLocationCmd
                    // writes.
                    float speed = getFloatValue(data, offset);
                    offset += 4;
                    float lat = getFloatValue(data, offset);
                    offset += 4;
                    float lon = getFloatValue(data, offset);
                    offset += 4;

                    dataLength += unitSize;
                    track = new TrackModel();
                    track.lat = lat;
                    track.lon = lon;
                    track.speed = speed;

                    record.track.add(track);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Points after the last header never reach the list.
        return datas;
    }
}
