/*
 * Single-method callback for a chat request transferred from another agent, whose fromAgent field
 * names that agent.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;

/**
 * Receives the live-chat events pushed to a chat agent.
 */
public interface LiveChatEventListener {
    void onReceiveTransferChatRequest(ChatRequest request);
}
