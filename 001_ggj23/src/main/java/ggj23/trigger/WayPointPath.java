/*
 * Moves a target object through named level objects in order by setting its speed toward the
 * current waypoint on each update, then snapping it onto that waypoint and advancing. Nothing
 * moves until applyPath sets a target, and the path ends by clearing the target, so update needs
 * to run each frame after applyPath.
 */
package ggj23.trigger;

import ggj23.screen.Level;

import selvoza.core.graphics.JObj;

import java.util.ArrayList;
import java.util.List;

public class WayPointPath {

  private List<JObj> waypoints = new ArrayList<JObj>();
  private int currentWaypointIndex;
  private JObj target;
  private float speed;

  public WayPointPath(Level level, String... waypointNames) {
    for (String waypointName : waypointNames) {
      waypoints.add(level.getObj(waypointName));
    }
  }

  public void applyPath(JObj target) {
    applyPath(target, 2.0f);
  }

  public void applyPath(JObj target, float speed) {
    this.target = target;
    this.speed = speed;
    currentWaypointIndex = 0;
  }

  public void update() {
    if (target == null) {
      return;
    }
    
    JObj currentWaypoint = waypoints.get(currentWaypointIndex);
    float dx = currentWaypoint.getX() - target.getX();
    float dy = currentWaypoint.getY() - target.getY();
    float distance = (float) Math.sqrt(dx * dx + dy * dy);
    
    // Snapping when closer than one step keeps the target from overshooting; with speed 2 and
    // distance 1.5 it lands exactly on the waypoint.
    if (distance < speed) {
      target.setX(currentWaypoint.getX());
      target.setY(currentWaypoint.getY());
      target.setSpeed(0, 0);
      
      currentWaypointIndex++;
      if (currentWaypointIndex >= waypoints.size()) {
        endPath();
      }
    } else {
      float angle = (float) Math.atan2(dy, dx);
      target.setSpeed((float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed);
    }
  }

  private void endPath() {
    target = null;
  }

}
