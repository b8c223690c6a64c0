package com.ralnoro.finserv.creditfraud.ivr.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.springframework.core.io.Resource;
import org.springframework.web.context.support.ServletContextResource;

/**
 * Every Resource method is delegated to the wrapped ServletContextResource except getURL(), which
 * is built from getURI().
 */
public class ServletContextResourceWrapper implements Resource {

    private ServletContextResource _resource;

    public ServletContextResourceWrapper(final ServletContextResource resource) {
        this._resource = resource;
    }


    /**
     * Creates a resource relative to _resource.
     * @param relativePath the relative path
     * @return the relative resource
     * @throws IOException
     */
    public Resource createRelative(final String relativePath) throws IOException {
        // The resource returned is the delegate's own relative resource, not wrapped again.
        return this._resource.createRelative(relativePath);
    }

    /**
     * Returns true if _resource exists.
     *
     * @return true if _resource exists
     */
    @Override
    public boolean exists() {
        return this._resource.exists();
    }

    /**
     * Returns description.
     *
     * @return description
     */
    public String getDescription() {
        return this._resource.getDescription();
    }

    /**
     * Returns file.
     *
     * @return File
     * @throws IOException
     */
    public File getFile() throws IOException {
        return this._resource.getFile();
    }

    /**
     * Returns filename.
     *
     * @return filename
     */
    public String getFilename() {
        return this._resource.getFilename();
    }

    /**
     * Returns URI.
     *
     * @return URI
     * @throws IOException
     */
    public URI getURI() throws IOException {
        return this._resource.getURI();
    }

    /**
     * convert the URI to a URL.
     *
     * @return URL
     * @throws IOException
     */
    public URL getURL() throws IOException {
        // The URL is derived from the URI instead of being taken from the delegate. getURI() can
        // throw IOException, and toURL() throws IllegalArgumentException for a non-absolute URI or
        // MalformedURLException when no protocol handler exists.
        return getURI().toURL();
    }

    /**
     * Returns true if _resource is open false otherwise.
     *
     * @return true if _resource is open
     */
    public boolean isOpen() {
        return this._resource.isOpen();
    }

    /**
     * Returns true if _resource is readable false otherwise.
     *
     * @return true if _resource is readable
     */
    public boolean isReadable() {
        return this._resource.isReadable();
    }

    /**
     * Returns last modified timestamp.
     *
     * @return last modified timestamp
     * @throws IOException
     */
    public long lastModified() throws IOException {
        return this._resource.lastModified();
    }

    /**
     * Returns InputStream.
     *
     * @return InputStream
     * @throws IOException if IO error
     */
    public InputStream getInputStream() throws IOException {
        // The caller owns the returned stream and must close it.
        return this._resource.getInputStream();
    }

    /**
     * Returns content length.
     *
     * @return content length
     * @throws IOException
     */
    public long contentLength() throws IOException {
        return this._resource.contentLength();
    }
}
