package com.calrotor.fileserver;

import com.calrotor.fileserver.exception.FileServerException;
import com.calrotor.fileserver.model.FileDescriptor;

import java.io.InputStream;
import java.util.Map;

/**
 * A file store: files are written, read back, replaced and deleted through their descriptors.
 */
public interface FileService {

  /** Stores a new file, detecting its mimetype and encoding. */
  <E extends FileDescriptor> E create(InputStream inputStream) throws FileServerException;

  /** Stores a new file with detection, then applies the properties over the descriptor. */
  <E extends FileDescriptor> E create(InputStream inputStream, Map<String, Object> properties) throws FileServerException;

  <E extends FileDescriptor> E create(InputStream inputStream, boolean discoveryMimetype, boolean discoveryEncode) throws FileServerException;

  /** Stores a new file with the given mimetype and encoding. */
  <E extends FileDescriptor> E create(InputStream inputStream, String mimetype, String encode) throws FileServerException;

  /** Replaces the content of the file described by the properties. */
  <E extends FileDescriptor> E update(InputStream inputStream, Map<String, Object> properties) throws FileServerException;

  /** Replaces the content of the described file. */
  <E extends FileDescriptor> E update(InputStream inputStream, E fileDescriptor) throws FileServerException;

  <E extends FileDescriptor> void delete(E fileDescriptor) throws FileServerException;

  <E extends FileDescriptor> InputStream getStream(E fileDescriptor) throws FileServerException;
}
