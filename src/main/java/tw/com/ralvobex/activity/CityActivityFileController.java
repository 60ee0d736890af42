/*
 * Keeps a list of string maps in one file under the external storage directory, using Java
 * serialization. checkFileExist or loadFromStorage must run before saveToStorage, because only
 * they set _FileFullPath, the file the save writes to; checkFileExist also creates the folder.
 * Loading accepts only the collection and String classes named in STORED_CLASSES, and each failure
 * is logged and turned into a null or false result instead of an exception.
 */
package tw.com.ralvobex.activity;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CityActivityFileController {
    private final String SAVE_PATH = "K1999/activity/";
    private final String FILE_NAME = "activity_json.txt";
    private File sdCard = Environment.getExternalStorageDirectory();
    /**
     * Shared between methods: the last path built by checkFileExist or loadFromStorage, and the
     * target of saveToStorage.
     */
    private File _FileFullPath;
    private static final String TAG = "ACT_FILE_CTRL";
    /**
     * Class names the loader lets through; a stream naming any other class is rejected before that
     * class is resolved.
     */
    private static final Set<String> STORED_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.ArrayList",
            "java.util.LinkedList",
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.lang.String"));

    public CityActivityFileController() {
    }

    public void saveToStorage(List<Map<String, String>> buffList) {
        FileOutputStream _fos = null;
        try {
            Log.d(TAG, "write file : " + _FileFullPath);
            // Replaces any earlier content of the file; closing _oos also closes _fos, so the
            // later closes only matter when the write stopped midway.
            _fos = new FileOutputStream(_FileFullPath);
            ObjectOutputStream _oos = new ObjectOutputStream(_fos);
            _oos.writeObject(buffList);
            _oos.flush();
            _oos.close();
            _fos.close();
        } catch (IOException e) {
            Log.d(TAG, "Error : " + e.getMessage());
        } finally {
            // a failed write skips the closes above; the file must not stay open
            try {
                if (_fos != null) _fos.close();
            } catch (IOException e) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> loadFromStorage() {
        List<Map<String, String>> _rst;
        FileInputStream _fis = null;
        try {
            // Always rebuilds the path with FILE_NAME, so after a load the next save goes to that
            // file even if checkFileExist was last called with another name.
            _FileFullPath = new File(sdCard.getParent() + "/" + sdCard.getName()
                    + "/" + SAVE_PATH + "/" + FILE_NAME);
            _fis = new FileInputStream(_FileFullPath);
            ObjectInputStream _ois = new ObjectInputStream(_fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // A stream holding, for example, a java.util.TreeMap fails here with
                    // InvalidClassException, which the catch below turns into a null result.
                    if (!STORED_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in stored data");
                    }
                    return super.resolveClass(desc);
                }
            };
            _rst = (List<Map<String, String>>) _ois.readObject();
            _ois.close();
            _fis.close();

        } catch (Exception ex) {
            Log.d(TAG, "Error : " + ex.getMessage());
            _rst = null;
        } finally {
            // a file that cannot be read skips the closes above; it must not stay open
            try {
                if (_fis != null) _fis.close();
            } catch (IOException e) {
            }
        }
        return _rst;
    }

    public Boolean checkFileExist(String _fileName) {
        Boolean _exist = false;
        try {
            // Same folder that loadFromStorage uses; it is created here when absent, so a later
            // save can open a file inside it.
            File _directory = new File(sdCard.getParent() + "/" + sdCard.getName() + "/" + SAVE_PATH);
            if (!_directory.exists()) {
                _directory.mkdirs();
            }
            // Also sets the save target, even when the file does not exist yet.
            _FileFullPath = new File(_directory + "/" + _fileName);
            if (_FileFullPath.exists()) {
                _exist = true;
            }
        } catch (Exception ex) {
        }
        return _exist;
    }
}
