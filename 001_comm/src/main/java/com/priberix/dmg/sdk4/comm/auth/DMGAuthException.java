/*
 * Unchecked exception that AuthServiceImpl.auth throws when the response fails or cannot be
 * parsed.
 */
package com.priberix.dmg.sdk4.comm.auth;

public class DMGAuthException extends RuntimeException {

  public DMGAuthException(String info) {
    super(info);
  }
  
  public DMGAuthException(Throwable e){
    super(e);
  }

}
