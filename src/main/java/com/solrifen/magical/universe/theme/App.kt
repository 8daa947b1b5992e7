/*
 * Initializes Fresco once when the application starts, before any activity shows a
 * SimpleDraweeView.
 */
package com.solrifen.magical.universe.theme

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Buffer memory chunks and the Java transcoder are paired with disabled native code, so
        // Fresco decodes without its native libraries.
        val config: ImagePipelineConfig = ImagePipelineConfig.newBuilder(applicationContext)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .experiment()
            .setNativeCodeDisabled(true)
            .build()
        Fresco.initialize(this, config)
    }
}
