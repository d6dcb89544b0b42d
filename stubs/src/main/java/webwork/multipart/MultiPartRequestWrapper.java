/*
 * Stands in for the host type webwork.multipart.MultiPartRequestWrapper so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package webwork.multipart;

import java.io.File;
import java.util.Map;

/** The parameters and uploaded files of a multipart request (field name to file). */
public class MultiPartRequestWrapper {

    private final Map<String, String[]> parameters;
    private final Map<String, File> files;

    /**
     * The stub is built from ready-made maps, unlike WebWork, whose wrapper parses the servlet
     * request itself.
     */
    public MultiPartRequestWrapper(Map<String, String[]> parameters, Map<String, File> files) {
        this.parameters = Map.copyOf(parameters);
        this.files = Map.copyOf(files);
    }

    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    /** Null when the field carried no file. */
    public File getFile(String fieldName) {
        return files.get(fieldName);
    }
}
