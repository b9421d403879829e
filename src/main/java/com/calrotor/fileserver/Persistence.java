package com.calrotor.fileserver;

import com.calrotor.fileserver.exception.FileServerException;
import com.calrotor.fileserver.model.FileDescriptor;

import java.io.InputStream;

/**
 * Where the bytes of a file are kept; {@link FileServiceFS} delegates writing to it.
 */
public interface Persistence {

  /** Writes the stream to a new file and returns a descriptor that locates it. */
  <E extends FileDescriptor> E save(InputStream stream) throws FileServerException;

  /** Overwrites the file the descriptor locates with the stream and returns the descriptor. */
  <E extends FileDescriptor> E update(InputStream stream, E descriptor) throws FileServerException;
}
