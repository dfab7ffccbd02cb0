package cf.janga.codedeploy.notifications.v0

import cf.janga.codedeploy.notifications.v0.models.Registration
import cf.janga.codedeploy.notifications.v0.models.json._
import play.api.libs.json.{JsError, JsSuccess, Json}

/**
 * The README's example: reads one Registration as JSON from standard input, prints it and the
 * JSON the Writes give back, or the errors of the read.
 */
object RegistrationExample {
  def main(args: Array[String]): Unit = {
    Json.parse(System.in).validate[Registration] match {
      case JsSuccess(registration, _) =>
        println(registration)
        println(Json.prettyPrint(Json.toJson(registration)))
      case JsError(errors) =>
        errors.foreach { case (path, errs) => println(s"$path: ${errs.flatMap(_.messages).mkString(", ")}") }
    }
  }
}
