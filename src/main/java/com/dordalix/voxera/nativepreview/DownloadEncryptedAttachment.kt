/*
 * Fetches an attachment by handing the gateway the session's access token and descriptor.
 */
package com.dordalix.voxera.nativepreview

internal suspend fun downloadEncryptedAttachment(
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    descriptor: NativeV3AttachmentDescriptor
) = api.downloadAttachment(session.accessToken, descriptor)
