package com.qualabex.ssoclient.mixin;

import com.qualabex.ssoclient.LauncherHandshakeTicketBridge;

import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ClientIntentionPacket.class)
abstract class ClientIntentionPacketMixin {

    /** The handshake host passes through the launcher ticket, which is consumed for its own host only. */
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static String qualabex$consumeLauncherTicket(String host) {
        return LauncherHandshakeTicketBridge.consume(host);
    }
}
