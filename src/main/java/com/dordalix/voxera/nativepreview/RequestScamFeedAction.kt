/*
 * Turns an action kind into one gateway call on a report, authorized with the session's access
 * token.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

/**
 * Any kind except "delete" is a vote: "up" sends the post's voted value, every other kind sends
 * its flagged value.
 */
internal fun requestScamFeedAction(kind: String, api: VoxeraApiGateway, active: VoxeraApiGateway.Session, post: CommunityReport): NativeOperation<JSONObject> =
    if (kind == "delete") api.deleteOwnScamFeed(active.accessToken, post.id)
    else api.voteScamFeed(active.accessToken, post.id, kind, if (kind == "up") post.voted else post.flagged)
