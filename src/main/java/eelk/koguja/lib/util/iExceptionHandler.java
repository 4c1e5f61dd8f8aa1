package eelk.koguja.lib.util;

import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

public interface iExceptionHandler {
  /**
   * Logs the message, filled in with args, and the exception at ERROR on the given logger.
   */
  static void handleException(
        Exception e,
        Logger logger,
        Object parent,
        String message,
        Object... args) {
    // MessageFormat placeholders: message "{0} failed" with arg "load" logs "load failed".
    logger.error(MessageFormat.format(message, args), e);
  }
}
