package com.ralnoro.finserv.creditfraud.bpi.transaction;

import java.io.File;

/**
 * This interface indicates that a BPI input source is able to track its
 * cursor position and to restart from a saved cursor position.
 */
public interface Restartable {
    /**
     * CursorPosition requires a non-null file that has a parent directory.
     */
    public File getFile();
    public CursorPosition getCursorPosition();
    /**
     * This is called by the CursorPosition constructor itself, so implementations must keep the
     * instance they are given.
     */
    public void setCursorPosition(CursorPosition cursorPosition);
}
