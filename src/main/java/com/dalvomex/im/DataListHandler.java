/*
 * DataHandler for list results: postResponse posts a task to the Handler that calls onError
 * whenever the exception is non-null, even if data is also present, and otherwise calls onSuccess
 * with the list.
 */
package com.dalvomex.im;

import android.os.Handler;

import java.util.List;

abstract public class DataListHandler<T> extends DataHandler<List<T>> {
  @Override
  abstract public void onSuccess( final List<T> data );

  @Override
  abstract public void onError( ParrotException e );

  @Override
  public void postResponse( Handler handler, final List<T> data, final ParrotException exception ) {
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
