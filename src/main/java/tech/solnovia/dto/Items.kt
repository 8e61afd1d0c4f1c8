package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * A set of Items together with the context they were retrieved in.
 */
@Serializable
data class Items<I : Item> internal constructor(
  /**
   * The Type of key used to identify the Item.
   */
  val idType: String,
  /**
   * System information about the x.point system.
   */
  val systemInfo: SystemInfo,
  /**
   * The current user account key.
   */
  val userKey: UserKey,

  /**
   * The id of the collection that these items were retrieved from.
   */
  val collectionId: String,

  /**
   * The returned Items.
   */
  val rows: Set<I>,

  /**
   * A list of error messages.
   */
  val errors: List<String>
)
