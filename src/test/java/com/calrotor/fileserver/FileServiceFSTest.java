/*
 * Tests FileService against a real Spring context whose base path is a per-test temporary
 * directory. They check storing with detected or given metadata, reading back, updating by
 * descriptor or by property map, and deleting. They also check that blank context paths, paths
 * climbing out of the base with "..", and deletes of missing files are refused. Each test gets a
 * fresh context from startContext, and closeContext disposes of it.
 */
package com.calrotor.fileserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrotor.fileserver.exception.FileServerException;
import com.calrotor.fileserver.model.FileDescriptorFS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class FileServiceFSTest {
  /**
   * JUnit supplies a new temporary directory for each test and removes it afterwards, so stored
   * files never outlive the test.
   */
  @TempDir
  Path base;

  private AnnotationConfigApplicationContext context;
  private FileService service;

  @BeforeEach
  void startContext() {
    start(Map.of("com.calrotor.fileserver.fs.basepath", base.toString()));
  }

  /**
   * The settings source is added first so its keys override any other. The method can be called
   * again mid-test to restart with other settings, but the previous context must be closed
   * beforehand.
   */
  private void start(Map<String, Object> settings) {
    context = new AnnotationConfigApplicationContext();
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
    context.scan("com.calrotor.fileserver");
    context.refresh();
    service = context.getBean(FileService.class);
  }

  @AfterEach
  void closeContext() {
    context.close();
  }

  /**
   * Encodes as UTF-8, so non-ASCII text becomes multi-byte sequences for encoding detection to
   * see.
   */
  private static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  private byte[] read(FileDescriptorFS descriptor) throws Exception {
    try (InputStream in = service.getStream(descriptor)) {
      return in.readAllBytes();
    }
  }

  @Test
  void createStoresUnderDateFoldersAndDetectsType() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 2x2 PNG produced by ImageIO gives detection genuine image bytes.
    ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
    FileDescriptorFS fd = service.create(new ByteArrayInputStream(png.toByteArray()));
    // Expects a slash, one four-digit segment, five two-digit segments (six date-like folders in
    // all), then a 36-character hex-and-dash name ending in .eim.
    assertTrue(fd.getContextPath().matches("/\\d{4}(/\\d{2}){5}/[0-9a-f-]{36}\\.eim"), fd.getContextPath());
    // Joining the base with the context path locates the file because the context path starts with
    // a slash.
    assertArrayEquals(png.toByteArray(), Files.readAllBytes(Path.of(base + fd.getContextPath())));
    assertEquals("image/png", fd.getMimetype());
    // Binary image content yields no encoding.
    assertNull(fd.getEncode());
    assertEquals("UTF-8", service.create(stream("Grüße aus Köln, schön")).getEncode());

    // Mimetype discovery is on and encoding discovery off.
    FileDescriptorFS text = service.create(stream("plain words"), true, false);
    assertEquals("text/plain", text.getMimetype());

    // Closes the first context before start replaces it; closeContext only closes the second.
    context.close();
    // The quoted part of the style is copied literally into the context path, followed by the
    // four-digit year; base "." makes storage relative to the working directory.
    start(Map.of("com.calrotor.fileserver.fs.basepath", ".",
        "com.calrotor.fileserver.fs.stylepath", "'/target/relative-base'/yyyy"));
    FileDescriptorFS relative = service.create(stream("here"));
    assertTrue(relative.getContextPath().matches("/target/relative-base/\\d{4}/[0-9a-f-]{36}\\.eim"),
        relative.getContextPath());
  }

  @Test
  void createKeepsCallersMetadata() throws Exception {
    FileDescriptorFS given = service.create(stream("x"), "application/x-given", "ISO-8859-1");
    assertEquals("application/x-given", given.getMimetype());
    assertEquals("ISO-8859-1", given.getEncode());

    // The map overrides only the mimetype; the encoding is still detected.
    FileDescriptorFS mapped = service.create(stream("hello"), Map.of("mimetype", "text/x-mine"));
    assertEquals("text/x-mine", mapped.getMimetype());
    assertNotNull(mapped.getEncode());
  }

  @Test
  void getStreamReadsStoredBytes() throws Exception {
    FileDescriptorFS fd = service.create(stream("stored bytes"));
    assertEquals("stored bytes", new String(read(fd), StandardCharsets.UTF_8));
  }

  @Test
  void updateReplacesContentByDescriptorAndByMap() throws Exception {
    FileDescriptorFS fd = service.create(stream("old"));
    String contextPath = fd.getContextPath();
    FileDescriptorFS updated = service.update(stream("new"), fd);
    // update hands back a new object, yet the original keeps its path and reading through it shows
    // the new content.
    assertNotSame(fd, updated);
    assertEquals(contextPath, fd.getContextPath());
    assertEquals("new", new String(read(fd), StandardCharsets.UTF_8));

    // The map needs only contextPath to find the file to overwrite.
    service.update(stream("newer"), Map.of("contextPath", contextPath));
    assertEquals("newer", new String(read(fd), StandardCharsets.UTF_8));
  }

  @Test
  void deleteRemovesFile() throws Exception {
    FileDescriptorFS fd = service.create(stream("gone"));
    service.delete(fd);
    assertFalse(Files.exists(Path.of(base + fd.getContextPath())));
  }

  @Test
  void blankContextPathRefused() throws Exception {
    // Blank and null context paths fail in constructors, in map updates and in the setter; a
    // refused setter leaves the old value.
    assertThrows(FileServerException.class, () -> new FileDescriptorFS(" "));
    assertThrows(FileServerException.class, () -> new FileDescriptorFS("uuid", null));
    assertThrows(FileServerException.class, () -> service.update(stream("x"), Map.of("contextPath", "")));
    FileDescriptorFS fd = new FileDescriptorFS("/a.eim");
    assertThrows(FileServerException.class, () -> fd.setContextPath(""));
    assertEquals("/a.eim", fd.getContextPath());
  }

  @Test
  void parentSegmentRefused() throws Exception {
    // The file sits beside the base directory, so "/../outside.eim" points at it; reading,
    // updating and deleting must all fail and leave its content intact.
    Files.writeString(base.resolveSibling("outside.eim"), "outside");
    FileDescriptorFS fd = new FileDescriptorFS("/../outside.eim");
    assertThrows(FileServerException.class, () -> service.getStream(fd));
    assertThrows(FileServerException.class, () -> service.update(stream("x"), fd));
    assertThrows(FileServerException.class, () -> service.delete(fd));
    assertEquals("outside", Files.readString(base.resolveSibling("outside.eim")));
  }

  @Test
  void deleteOfMissingFileRefused() throws Exception {
    // Deleting a path with no file behind it fails instead of passing silently.
    assertThrows(FileServerException.class, () -> service.delete(new FileDescriptorFS("/missing.eim")));
  }
}
