package com.calrotor.fileserver.model;

import com.calrotor.fileserver.exception.FileServerException;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;

/**
 * What a stored file is known by: its uuid, mimetype and encoding. Subclasses add where it lives.
 */
@Getter
@Setter
public class FileDescriptor implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private String uuid;
  private String mimetype;
  private String encode;

  public FileDescriptor() {
    // A descriptor made without a uuid gets a fresh random one.
    this(UUID.randomUUID().toString());
  }

  public FileDescriptor(String uuid) {
    this.uuid = uuid;
  }

  public FileDescriptor(Map<String, Object> properties) throws FileServerException {
    // this() runs first, so a uuid key in the map overrides the random one.
    this();
    fromMap(properties);
  }

  /**
   * Sets each entry on the bean property of that name, a subclass's included; a key that names no
   * property, or a setter that refuses its value, fails.
   */
  public void fromMap(Map<String, Object> properties) throws FileServerException {
    BeanWrapperImpl wrapper = new BeanWrapperImpl(this);
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      try {
        // Entries apply in the map's iteration order, and a failure leaves the earlier ones set.
        wrapper.setPropertyValue(entry.getKey(), entry.getValue());
      } catch (BeansException e) {
        // The most specific cause carries the real refusal, such as a setter's own exception.
        throw new FileServerException(e.getMostSpecificCause().getMessage(), e);
      }
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy; the fields declared here are immutable strings.
    return super.clone();
  }
}
