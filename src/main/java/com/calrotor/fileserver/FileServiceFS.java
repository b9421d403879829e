/*
 * Stores, rewrites, reads and deletes files under a configured base directory, tracking each one
 * through a FileDescriptorFS whose context path is appended to that base. Creation hands the
 * stream to Persistence, which picks the location, and can then inspect the stored file with Tika
 * for a mimetype and with UniversalDetector for a charset. Updates, reads and deletes resolve the
 * descriptor's context path against the same base. Each path built from a descriptor first passes
 * checkContextPath, so it cannot climb out of the base with '..' segments.
 */
package com.calrotor.fileserver;

import com.calrotor.fileserver.exception.FileServerException;
import com.calrotor.fileserver.model.FileDescriptor;
import com.calrotor.fileserver.model.FileDescriptorFS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.tika.Tika;
import org.mozilla.universalchardet.UniversalDetector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileServiceFS implements FileService {
  @Autowired
  private Persistence persistence;

  /**
   * Joined to context paths by plain string concatenation, so no separator is added: a base of
   * /data with context path /a/b.eim resolves to /data/a/b.eim.
   */
  @Value("${com.calrotor.fileserver.fs.basepath}")
  private String BASE_PATH;

  Tika tika = new Tika();

  /**
   * Walks each name element of the path and rejects any that is exactly '..', so /a/../b.eim fails
   * while /a/..b.eim passes; a null path is let through.
   */
  private void checkContextPath(String contextPath) throws FileServerException {
    if (contextPath == null) {
      return;
    }
    for (Path name : Paths.get(contextPath)) {
      if ("..".equals(name.toString())) {
        throw new FileServerException("The 'contextPath' must not leave the base path");
      }
    }
  }

  /**
   * Resolves the descriptor to a full path and requires the file to exist already, so detection
   * and delete fail with a FileServerException when the file is absent.
   */
  private Path generateFilePath(FileDescriptorFS descriptorFS) throws FileServerException{
    if(descriptorFS == null) {
      throw new FileServerException("The FileDescription should not be null");
    }
    checkContextPath(descriptorFS.getContextPath());
    StringBuilder builder = new StringBuilder();
    builder.append(BASE_PATH);
    builder.append(descriptorFS.getContextPath());
    Path path = Paths.get(builder.toString());
    File file = path.toFile();
    if(!file.exists()) {
      throw new FileServerException("The file '" + path.toString() + "' do not exist!");
    }
    return path;
  }

  /**
   * Tika's result is both written onto the descriptor and returned; an IOException from reading
   * the file is rethrown as FileServerException.
   */
  private String discoveryMimetype(FileDescriptorFS descriptorFS) throws FileServerException {
    String mimetype = "text/plain";
    Path path = generateFilePath(descriptorFS);
    try {
      mimetype = tika.detect(path.toFile());
    } catch (IOException e) {
      throw new FileServerException(e.getMessage(), e);
    }
    descriptorFS.setMimetype(mimetype);
    return mimetype;
  }

  @Override
  public <E extends FileDescriptor> E create(InputStream inputStream) throws FileServerException {
    // By default both the mimetype and the charset are detected.
    return create(inputStream, true, true);
  }

  @Override
  public <E extends FileDescriptor> E create(InputStream inputStream, Map<String, Object> properties) throws FileServerException {
    // The descriptor is saved and detected first, and only then receives the given properties
    // through fromMap.
    FileDescriptorFS descriptorFS = (FileDescriptorFS) create(inputStream);
    descriptorFS.fromMap(properties);
    return (E)descriptorFS;
  }

  @Override
  public <E extends FileDescriptor> E create(InputStream inputStream, boolean discoveryMimetype, boolean discoveryEncode) throws FileServerException {
    // Persistence chooses the new location and writes the whole stream there before any detection
    // runs.
    FileDescriptorFS descriptorFS = (FileDescriptorFS) persistence.save(inputStream);
    if (discoveryMimetype){
      String mimetype = discoveryMimetype(descriptorFS);
      descriptorFS.setMimetype(mimetype);
    }
    if (discoveryEncode) {
      // The stream has been consumed by save, so the charset is detected from the stored file; it
      // stays null when the content shows none, as for most binary files.
      try {
        String encode = UniversalDetector.detectCharset(generateFilePath(descriptorFS).toFile());
        descriptorFS.setEncode(encode);
      } catch (IOException e) {
        throw new FileServerException(e.getMessage(), e);
      }
    }
    return (E)descriptorFS;
  }

  @Override
  public <E extends FileDescriptor> E create(InputStream inputStream, String mimetype, String encode) throws FileServerException {
    // No detection happens here: the supplied mimetype and encode are stored as given, nulls
    // included.
    FileDescriptorFS descriptorFS = (FileDescriptorFS) persistence.save(inputStream);
    descriptorFS.setEncode(encode);
    descriptorFS.setMimetype(mimetype);
    return (E)descriptorFS;
  }

  @Override
  public <E extends FileDescriptor> E update(InputStream inputStream, Map<String, Object> properties) throws FileServerException {
    // The descriptor is rebuilt from the map, so the map must yield a valid context path;
    // Persistence then overwrites the file at that path.
    FileDescriptorFS descriptor = new FileDescriptorFS(properties);
    return (E) persistence.update(inputStream, descriptor);
  }

  @Override
  @SneakyThrows
  public <E extends FileDescriptor> E update(InputStream inputStream, E fileDescriptor) throws FileServerException {
    FileDescriptorFS descriptor = (FileDescriptorFS)fileDescriptor;
    // Persistence receives a copy, so the returned descriptor is that copy and not the caller's
    // object.
    FileDescriptorFS fd = (FileDescriptorFS)descriptor.clone();
    return (E) persistence.update(inputStream, fd);
  }

  @Override
  public <E extends FileDescriptor> void delete(E fileDescriptor) throws FileServerException {
    // generateFilePath already throws when the file is absent, so a false result from delete means
    // the file existed but could not be removed.
    Path path = generateFilePath((FileDescriptorFS)fileDescriptor);
    boolean isFileDeleted = path.toFile().delete();
    if(!isFileDeleted) {
      throw new FileServerException("Unable to delete file " + path.toString());
    }
  }

  @Override
  public <E extends FileDescriptor> InputStream getStream(E fileDescriptor) throws FileServerException {
    // Builds the same path as generateFilePath but skips its existence check; a missing file
    // surfaces as FileNotFoundException, wrapped below.
    checkContextPath(((FileDescriptorFS)fileDescriptor).getContextPath());
    StringBuilder builder = new StringBuilder();
    builder.append(BASE_PATH);
    builder.append(((FileDescriptorFS)fileDescriptor).getContextPath());
    Path path = Paths.get(builder.toString());
    try {
      // The caller owns the returned stream and must close it.
      return new FileInputStream(path.toFile());
    } catch (FileNotFoundException e) {
      throw new FileServerException(e.getMessage(), e);
    }
  }
}
