/*
 * Callback base for a single outcome: postResponse posts a task to the given Handler, and that
 * task calls onError when an exception is passed or otherwise onSuccess with the data.
 */
package com.dalvomex.im;

import android.os.Handler;

abstract public class DataHandler<T> {
  abstract public void onSuccess( T data );

  abstract public void onError( ParrotException e );

  public void postResponse( Handler handler, final T data, final ParrotException exception ) {
    handler.post( new Runnable() {
      @Override
      public void run() {
        if ( null != exception ) {
          onError( exception );
        } else {
          onSuccess( data );
        }
      }
    } );
  }
}
