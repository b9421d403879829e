/*
 * Command-line demo that starts a Spring context whose store base path is the first argument, then
 * stores each remaining file through FileService. For each file it prints the descriptor's context
 * path, mimetype and encoding, then reads the stored content back and prints its byte count.
 */
import com.calrotor.fileserver.FileService;
import com.calrotor.fileserver.model.FileDescriptorFS;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Stores each file named after the base path, prints what the store says of it, and reads it back.
 * Usage: StoreFiles <basepath> <file>...
 */
public class StoreFiles {
  public static void main(String[] args) throws Exception {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // Added first so this base path outranks any other source of the same key; it has to be in
      // place before refresh creates the beans.
      context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example",
          Map.of("com.calrotor.fileserver.fs.basepath", args[0])));
      // Scanning registers the store's components, and only refresh instantiates them, so getBean
      // works only after both.
      context.scan("com.calrotor.fileserver");
      context.refresh();
      FileService service = context.getBean(FileService.class);
      // Starts at 1 because args[0] is the base path; with a single argument nothing is stored.
      for (int i = 1; i < args.length; i++) {
        FileDescriptorFS fd;
        // The source file's stream is closed as soon as create returns.
        try (InputStream in = Files.newInputStream(Path.of(args[i]))) {
          fd = service.create(in);
        }
        System.out.println(args[i] + " -> " + fd.getContextPath()
            + " mimetype=" + fd.getMimetype() + " encode=" + fd.getEncode());
        try (InputStream in = service.getStream(fd)) {
          System.out.println("  read back " + in.readAllBytes().length + " bytes");
        }
      }
    }
  }
}
