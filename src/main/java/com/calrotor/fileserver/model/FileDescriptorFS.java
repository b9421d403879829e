/*
 * Adds a required relative context path to FileDescriptor, naming where the stored file lies
 * beneath the file server's base directory.
 */
package com.calrotor.fileserver.model;

import com.calrotor.fileserver.exception.FileServerException;

import java.util.Map;

public class FileDescriptorFS extends FileDescriptor {

  private static final long serialVersionUID = -7046808581016625800L;

  private String contextPath;

  public FileDescriptorFS(String contextPath) throws FileServerException {
    this.contextPathValidate(contextPath);
    this.contextPath = contextPath;
  }

  public FileDescriptorFS(String uuid, String contextPath) throws FileServerException {
    super(uuid);
    this.contextPathValidate(contextPath);
    this.contextPath = contextPath;
  }

  public FileDescriptorFS(Map<String, Object> properties) throws FileServerException {
    super(properties);
    contextPathValidate(getContextPath());
  }

  /**
   * Rejects null, empty and whitespace-only values such as "  ", so the two string constructors
   * and the setter refuse a blank location before assigning it.
   */
  private void contextPathValidate(String contextPath) throws FileServerException {
    if(contextPath == null || contextPath.trim().equals("")) {
      throw new FileServerException("The 'contextPath' is required and cannot be empty");
    }
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) throws FileServerException {
    this.contextPathValidate(contextPath);
    this.contextPath = contextPath;
  }
}
