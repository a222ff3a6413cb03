package ai.lordatec.app.media

import android.os.storage.StorageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.UUID

/** The device's storage manager: the app's volume, and what it may allocate there (its free space). */
@Implements(StorageManager::class)
class DeviceStorage {
    @Implementation
    fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    fun getAllocatableBytes(storageUuid: UUID): Long = File(System.getProperty("java.io.tmpdir")).usableSpace
}
