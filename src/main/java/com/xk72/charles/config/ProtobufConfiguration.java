package com.xk72.charles.config;

/**
 * Settings for reading Protocol Buffers descriptors: whether loaded descriptor sets are cached,
 * and for how long (ms) a cached one is used before it is loaded again.
 */
public class ProtobufConfiguration {
   /**
    * On for new settings.
    */
   private boolean cacheDescriptors = true;
   /**
    * 60000 ms is one minute.
    */
   private long heuristicTTL = 60000L;

   public boolean isCacheDescriptors() {
      return cacheDescriptors;
   }

   public long getHeuristicTTL() {
      return heuristicTTL;
   }
}
