package org.mitre.jsip;

/**
 * The MIME type of a message body, as it goes in a Content-Type header.
 */
public class MimeContentType {

  private String type;

  public MimeContentType(String type) {
    this.type = type;
  }

  /**
   * The type as given becomes the Content-Type header value unchanged.
   */
  public String toString() {
    return type;
  }
}
