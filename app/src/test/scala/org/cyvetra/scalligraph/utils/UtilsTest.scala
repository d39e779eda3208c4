/*
 * Checks the duration JSON reads and writes from ConfigJson and the conditional helpers from
 * FunctionalCondition.
 */
package org.cyvetra.scalligraph.utils

import org.cyvetra.scalligraph.utils.ConfigJson._
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsNumber, JsString, Json}

import scala.concurrent.duration._

class UtilsTest {
  @Test def durationsAreReadAsInTheConfiguration(): Unit = {
    // Strings with units and plain numbers of milliseconds are read. Inf is a Duration but not a
    // FiniteDuration, and toJson output reads back to the same value.
    assertEquals(Some(10.minutes), JsString("10 minutes").asOpt[FiniteDuration])
    assertEquals(Some(30.seconds), JsString("30s").asOpt[FiniteDuration])
    assertEquals(Some(1500.millis), JsNumber(1500).asOpt[FiniteDuration])
    assertEquals(None, JsString("Inf").asOpt[FiniteDuration])
    assertEquals(None, JsString("soon").asOpt[FiniteDuration])
    assertEquals(Some(Duration.Inf), JsString("Inf").asOpt[Duration])
    assertEquals(Some(90.minutes), Json.toJson(90.minutes).asOpt[FiniteDuration])
    assertEquals(Some(Duration.Inf), Json.toJson(Duration.Inf: Duration).asOpt[Duration])
  }

  @Test def conditionsApplyOnlyWhenTheyHold(): Unit = {
    // merge applies the function only when the option is defined and otherwise keeps the value.
    // orElseMerge combines two Somes and falls back to the other option when the first is empty.
    assertEquals(3, 1.merge(Some(2))(_ + _))
    assertEquals(1, 1.merge(Option.empty[Int], (a, b: Int) => a + b))
    assertEquals("AB", When("a").when(cond = true)(_.toUpperCase).merge(Some("B"), (a, b: String) => a + b))
    assertEquals("a", "a".when(cond = false, _.toUpperCase))
    assertEquals(Some(2), Some(2).orElseMerge(Some(5))(Math.min))
    assertEquals(Some(5), Option.empty[Int].orElseMerge(Some(5))(Math.min))
  }
}
