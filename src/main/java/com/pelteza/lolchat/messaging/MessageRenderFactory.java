/*
 * Picks the renderer for a message type string through a shared singleton; the three renderers are
 * created once and reused for every message.
 */
package com.pelteza.lolchat.messaging;

import com.pelteza.lolchat.messaging.renders.ImageMessageRender;
import com.pelteza.lolchat.messaging.renders.TextRender;
import com.pelteza.lolchat.messaging.renders.UnsupportedRender;

public class MessageRenderFactory {
    private static final IMessageRender TEXT_RENDER = new TextRender();
    private static final IMessageRender IMAGE_RENDER = new ImageMessageRender();
    private static final IMessageRender UNSUPPORTED_RENDER = new UnsupportedRender();

    private static MessageRenderFactory instance = new MessageRenderFactory();

    public static MessageRenderFactory getInstance() {
        return instance;
    }

    public IMessageRender getRender(String messageType) {
        // Matching is exact and case-sensitive; null or any other value, e.g. "video", falls
        // through to the unsupported renderer.
        return "text".equals(messageType) ? TEXT_RENDER :
                ("image".equals(messageType) ? IMAGE_RENDER : UNSUPPORTED_RENDER);
    }

}
