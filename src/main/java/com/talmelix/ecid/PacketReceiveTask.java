package com.talmelix.ecid;

import android.os.AsyncTask;

/**
 * Delivers a received socket message to the connection's handler off the main thread.
 */
class PacketReceiveTask extends AsyncTask {
   final WsStartTask owner;

   PacketReceiveTask(WsStartTask owner) {
      this.owner = owner;
   }

   /**
    * Datagram events notify the service before the handler sees the message; any exception is
    * swallowed so the task always ends quietly.
    */
   protected Void processPacket(Void ... params) {
      try {
         if(this.owner.message.event == SocketEventType.DATAGRAM_RECEIVED) {
            this.owner.connection.service.onDatagram();
         }

         if(this.owner.connection.service.activeHandler != null) {
            this.owner.connection.service.activeHandler.onMessage(this.owner.message);
         }

      } catch (Exception e) {
      } finally {
         TraceLog.releaseStatic("wlPacketRcv");
      }

      return null;
   }

   @Override
   protected Object doInBackground(Object ... params) {
      return this.processPacket((Void[])params);
   }
}
