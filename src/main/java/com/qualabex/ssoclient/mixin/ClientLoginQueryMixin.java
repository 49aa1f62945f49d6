/*
 * Intercepts custom login queries on the client handshake listener and answers one query
 * identifier itself instead of the default handler. If the listener has ServerData and the query
 * carries exactly 32 bytes, those bytes and the value that ServerAddress.m_171864_ and m_171863_
 * derive from the server's address go to LauncherHandshakeTicketBridge.respond, whose result
 * becomes the reply payload.
 */
package com.qualabex.ssoclient.mixin;

import com.qualabex.ssoclient.LauncherHandshakeTicketBridge;

import io.netty.buffer.Unpooled;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientHandshakePacketListenerImpl.class)
abstract class ClientLoginQueryMixin {

    @Shadow @Final private ServerData f_243717_;
    @Shadow @Final private Connection f_104522_;

    /**
     * Answers the {@code wibs:launcher_admission} login query and cancels the default handling.
     *
     * Without a 32-byte challenge or known server, the query is answered with no payload.
     */
    @Inject(method = "handleCustomQuery", at = @At("HEAD"), cancellable = true)
    private void qualabex$answerAdmissionQuery(ClientboundCustomQueryPacket packet, CallbackInfo ci) {
        if (!"wibs:launcher_admission".equals(packet.m_179811_().toString())) {
            return;
        }
        // Cancelling before the payload checks means this identifier never reaches the default
        // handler, even when the reply ends up empty.
        ci.cancel();

        byte[] proof = null;
        FriendlyByteBuf request = packet.m_179812_();
        // Exactly 32 readable bytes are required, so 31 or 33 leave proof null.
        if (f_243717_ != null && request != null && request.readableBytes() == 32) {
            byte[] nonce = new byte[32];
            // Copying at readerIndex leaves the buffer's reader index unchanged.
            request.getBytes(request.readerIndex(), nonce);
            proof = LauncherHandshakeTicketBridge.respond(ServerAddress.m_171864_(f_243717_.f_105363_).m_171863_(), nonce);
        }

        // A null proof, from a failed check or from respond, sends a reply without payload.
        FriendlyByteBuf response = proof == null ? null : new FriendlyByteBuf(Unpooled.wrappedBuffer(proof));
        // The reply reuses the query's m_134755_ value so it pairs with this query.
        f_104522_.m_129512_(new ServerboundCustomQueryPacket(packet.m_134755_(), response));
    }
}
