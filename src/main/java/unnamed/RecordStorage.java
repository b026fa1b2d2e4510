/*
 * Wraps one named MIDP record store with calls that each open the store (creating it if absent),
 * do one operation and close it again. Failures are caught, printed and turned into one of the
 * byte codes kept in errorCode. addRecord and setRecord reset that code first and return it. The
 * read methods report failure by returning null, and getRecordCount by returning 0. Record ids are
 * 1-based, as RecordStore numbers them.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
	/**
	 * 读取成功
	 */
	public static final byte
    SUCCESS = 0,
    /**
     * 没有这个记录仓库
     */
    NO_RECORD_STORE = 1,
    /**
     * RecordStore 无法操作
     */
    RECORDSTORE_CANNOT_USE = 2,
    /**
     * 内存不足
     */
    MEMORY_NOT_ENOUGH = 3,
    /**
     * 未知错误
     */
    UNKNOW_ERROR = 7,
    /**
     * 记录编号不存在
     */
    RECORD_ID_NO_EXIST = 5;

    private String storeName = "";
    /**
     * Holds the last failure category. The read methods set it only on failure and never reset it,
     * so it can still hold an older error.
     */
    private byte errorCode = SUCCESS;

    public RecordStorage(String storeName) {
        this.storeName = storeName;
    }

    public final byte[][] readAllRecords() {
        // 表示暂无记录
        byte[][] records = null;
        RecordStore rs = null;
        // Each subclass exception is caught ahead of RecordStoreException, because Java rejects a
        // catch block that an earlier superclass catch makes unreachable.
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // 获取记录数
            int count = rs.getNumRecords();
            // 如果为0，返回null
            if (count == 0) {
                return null;
            }
            records = new byte[count][];
            // Assumes the ids run 1..count without gaps. A missing id throws
            // InvalidRecordIDException, and the partly filled array is returned.
            for (int i = 0; i < count; i++) {
                // 获取第(i + 1)条记录信息
                records[i] = rs.getRecord(i + 1);
            }
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
            errorCode = RECORD_ID_NO_EXIST;
        } catch (RecordStoreNotOpenException e2) {
            e2.printStackTrace();
            errorCode = RECORDSTORE_CANNOT_USE;
        } catch (RecordStoreNotFoundException e3) {
            e3.printStackTrace();
            errorCode = NO_RECORD_STORE;
        } catch (RecordStoreException e4) {
            e4.printStackTrace();
            errorCode = UNKNOW_ERROR;
        } finally {
            try {
                // Closing in finally releases the store on every path, including the early null
                // return.
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e5) {
                e5.printStackTrace();
            }
        }
        return records;
    }

    public final byte addRecord(byte[] record) {
        RecordStore rs = null;
        errorCode = SUCCESS;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Appends the whole array as a new record, and the store assigns the next id, which is
            // 1 for a fresh store.
            rs.addRecord(record, 0, record.length);
        } catch (RecordStoreFullException e) {
            errorCode = MEMORY_NOT_ENOUGH;
            e.printStackTrace(); // 内存不足
        } catch (RecordStoreNotFoundException e2) {
            errorCode = NO_RECORD_STORE; // 无数据
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            errorCode = UNKNOW_ERROR;
            e3.printStackTrace();
        }finally{
	        try {
	            if (rs != null) rs.closeRecordStore();
	        } catch (RecordStoreNotOpenException e4) {
	            e4.printStackTrace();
	        } catch (RecordStoreException e5) {
	            e5.printStackTrace();
	        }
        }
        return errorCode;
    }

    public final byte setRecord(int recordNum, byte[] record) {
        RecordStore rs = null ;
        errorCode = SUCCESS;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Replaces the record with this id, which must already exist. A missing id throws
            // InvalidRecordIDException, a RecordStoreException subclass, so it ends up as
            // UNKNOW_ERROR.
            rs.setRecord(recordNum, record, 0, record.length);
        } catch (RecordStoreFullException e) {
            errorCode = MEMORY_NOT_ENOUGH; // 内存不足
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            errorCode = NO_RECORD_STORE; // 无数据
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            errorCode = UNKNOW_ERROR;
            e3.printStackTrace();
        }finally{
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e4) {
                e4.printStackTrace();
            } catch (RecordStoreException e5) {
                e5.printStackTrace();
            }
        }
        return errorCode;
    }

    public final byte[] readFirstRecord(int id) {
        RecordStore rs = null ;
        byte[] bytesRecord = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // 读取信息
            bytesRecord = rs.getRecord(1);
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
            errorCode = RECORD_ID_NO_EXIST;
        } catch (RecordStoreNotOpenException e2) {
            e2.printStackTrace();
            errorCode = RECORDSTORE_CANNOT_USE;
        } catch (RecordStoreNotFoundException e3) {
            e3.printStackTrace();
            errorCode = NO_RECORD_STORE;
        } catch (RecordStoreException e4) {
            e4.printStackTrace();
            errorCode = UNKNOW_ERROR;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e5) {
                e5.printStackTrace();
            }
        }
        return bytesRecord;
    }

    public final int getRecordCount() {
        // Returns 0 both for an empty store and when any RecordStoreException is thrown.
        int count = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            count = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
        return count;
    }
}
