/*
 * Immutable data types for registering an application's notifications and for recording scans and
 * sent notifications. Notification is sealed, so matches over it can be checked for exhaustiveness
 * across the New Relic case and the undefined catch-all case.
 */
package cf.janga.codedeploy.notifications.v0.models

sealed trait Notification extends _root_.scala.Product with _root_.scala.Serializable

case class NewrelicNotification(
  applicationName: String
) extends Notification

/**
 * What the Notification Reads gives for any shape it does not recognise: the raw JSON text.
 */
case class NotificationUndefinedType(
  description: String
) extends Notification

case class NotificationChannel(value: String) {
  /**
   * Returns the bare value, so interpolating a channel prints "slack" rather than
   * NotificationChannel(slack).
   */
  override def toString = value
}

case class DeploymentNotification(
  deploymentId: String,
  notificationChannel: cf.janga.codedeploy.notifications.v0.models.NotificationChannel,
  notificationTime: Long
)

case class DeploymentScan(
  registrationId: java.util.UUID,
  scanTime: Long
)

case class NewRegistration(
  codedeployApplicationName: String,
  notifications: Seq[cf.janga.codedeploy.notifications.v0.models.Notification]
)

case class Registration(
  codedeployApplicationName: String,
  id: java.util.UUID,
  notifications: Seq[cf.janga.codedeploy.notifications.v0.models.Notification]
)
