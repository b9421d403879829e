/*
 * Writes incoming streams to disk beneath the configured base directory, either at a fresh
 * time-stamped location or over the file an existing descriptor points at. save builds a new path
 * from the current time and a random UUID, copies the stream there and returns a FileDescriptorFS
 * holding the path relative to the base. update checks and reuses the descriptor's context path
 * instead. Both go through saveFile, which creates missing parent directories and replaces any
 * existing file.
 */
package com.calrotor.fileserver.fs;

import com.calrotor.fileserver.Persistence;
import com.calrotor.fileserver.exception.FileServerException;
import com.calrotor.fileserver.model.FileDescriptor;
import com.calrotor.fileserver.model.FileDescriptorFS;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public class PersistenceImpl implements Persistence {
   private static final Logger logger = LoggerFactory.getLogger(PersistenceImpl.class);

  @Value("${com.calrotor.fileserver.fs.basepath}")
  private String BASE_PATH;
  @Value("${com.calrotor.fileserver.fs.suffix:.eim}")
  private String SUFFIX;
  /**
   * Non-letter characters such as '/' pass through DateTimeFormatter literally, so the default
   * pattern yields one directory level each for year, month, day, hour, minute and second.
   */
  @Value("${com.calrotor.fileserver.fs.stylepath:/yyyy/MM/dd/HH/mm/ss}")
  private String STYLE_PATH;

  /**
   * The random UUID keeps two saves within the same second from colliding in that second's
   * directory; SUFFIX is appended as is, giving names like <uuid>.eim by default.
   */
  private Path generateNewFilePath() {
    LocalDateTime dateTime = LocalDateTime.now();
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(STYLE_PATH);
    StringBuilder fullPathSrc = new StringBuilder();
    fullPathSrc.append(BASE_PATH).append(dateTime.format(formatter));
    fullPathSrc.append("/").append(UUID.randomUUID()).append(SUFFIX);
    return Paths.get(fullPathSrc.toString());
  }

  /**
   * Same rule as in FileServiceFS: any '..' element rejects the path, while null passes.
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
   * No separator is inserted, so the context path has to begin with one, as the paths produced by
   * save do.
   */
  private Path generateUpdateFilePath(String contextPath) {
    StringBuilder fullPathSrc = new StringBuilder();
    fullPathSrc.append(BASE_PATH).append(contextPath);
    return Paths.get(fullPathSrc.toString());
  }

  private void saveFile(InputStream stream, Path path) throws FileServerException {
    try {
      if(!path.toFile().exists()) {
        //if the parent not exist, then make it
        path.getParent().toFile().mkdirs();
      }
      // REPLACE_EXISTING is what lets update overwrite a file in place; the copy reads the stream
      // to its end and leaves closing it to the caller.
      Files.copy(stream, path, StandardCopyOption.REPLACE_EXISTING);
      if(logger.isDebugEnabled()) {
        logger.debug("File was wrote at: {}", path.toString());
      }
    } catch (Exception e) {
      // Errors from the copy, such as a parent directory that could not be created, reach callers
      // only as FileServerException.
      throw new FileServerException(e.getMessage(), e);
    }
  }

  @Override
  public final <E extends FileDescriptor> E save(InputStream stream) throws FileServerException {
    Path path = generateNewFilePath();
    saveFile(stream, path);
    // Removing the leading BASE_PATH gives the relative context path, which starts with the
    // separator from the date pattern.
    return (E) new FileDescriptorFS(path.toString().substring(BASE_PATH.length()));
  }

  @Override
  public <E extends FileDescriptor> E update(InputStream stream, E descriptor) throws FileServerException {
    String pathSrc = ((FileDescriptorFS)descriptor).getContextPath();
    checkContextPath(pathSrc);
    Path path = generateUpdateFilePath(pathSrc);
    saveFile(stream, path);
    // The descriptor comes back unchanged; only the file content at its path is replaced.
    return descriptor;
  }
}
