/*
 * Stands in for the host type com.atlassian.plugins.rest.api.multipart.FilePart so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.plugins.rest.api.multipart;

import java.io.IOException;
import java.io.InputStream;

/** An uploaded file of a multipart form. */
public interface FilePart {

    long getSize();

    InputStream getInputStream() throws IOException;
}
