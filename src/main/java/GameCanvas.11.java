import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int TYPE_NONE = 3;

    private static int[] scratchValues;
    private static int screenMode;
    private static int viewOffset;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollPos;
    private static Sprite mainSprite;
    private static Sprite cursorSprite;
    private static String statusText;
    private static int statusTimer;
    private static int roundNumber;
    private static int[] scoreTable;
    private static int selectionValue;
    private static Sprite[] sprites;
    private static boolean paused;
    private static boolean soundOn;
    private static boolean redrawNeeded;
    private static int[] defaultColor;
    private static int[] slotTable;
    private static int selectedIndex;
    private static int[] targetPos;
    private static byte gamePhase;
    private static int[] targetPos2;
    private static int dragX;
    private static int dragY;
    private static int[][] eventData;
    private static SceneNode[] sceneNodes;
    private static int levelIndex;
    private static short[] heightSamples;
    private static int[] velocity2;
    private static int[] normalY;
    private static int[] tempVec;
    private static int[] scaledVec;
    private static int ammoCount;
    private static int[] colorTableA;
    private static int[] colorTableB;
    private static short[] heightMap;
    private static int[] accelRateTable;
    private static int[] accelTable;
    private static int[] loftTable;
    private static int[] colIds;
    private static int[] spinTable;
    private static int[] dirY;
    private static int[] launchDir;
    private static int[] accelX;
    private static int[] accelY;
    private static int[] acceleration;
    private static int[] angularVelocity;
    private static int[] bounceCounts;
    private static int phase;
    private static int animY;
    private static int animWidth;
    private static boolean wasCrashed;
    private static int animHeight;
    private static int animX2;
    private static byte cellCursor;
    private static int eventDone;
    private static boolean aimLocked;
    private static int[] lastSlide;
    private static int animZ;
    private static int[][] pathNodes;
    private static int pathIndex;
    private static int resultFlags;
    private static int resultScale;
    private static int aimMode;
    private static int costValue;
    private static int closeDepth;
    private static int cacheDepth;
    private static int health;
    private static int finishStep;
    private static int lastSeen;
    private static int eventA;
    private static int eventB;
    private static int eventArg;
    private static int bonusCount;
    private static int angleBase;
    private static SceneNode bannerNode;
    private static int trailCount;
    private static int targetChecked;
    private static SceneNode markerNode;
    private static int beaconCount;
    private static int[] beaconLog;

    // Steps the ball through flight and rolling until it stops, leaves the map or reaches the target,
    // and returns the outcome code.
    private static int frame(int unitType, int index, int speed, int[] pos, int heading, boolean mirrored,
            boolean holdState, boolean isAuto, boolean checkPath, boolean isVisible, boolean initOnly, int timeStep) {
        // The << 8 >> 8 keeps the low 24 bits with sign extension before scaling by 65536. For
        // example, 0xFFFFFF becomes -65536.
        int pitch = spinTable[index] << 8 >> 8 << 16;
        int rowBase = loftTable[index] << 16;
        // With initOnly the setup is skipped and the loop resumes from the state already held in
        // the static fields.
        if (!initOnly) {
            if (!isAuto && !aimLocked) {
                speed = scaleByTerrain(speed);
            }

            int idx = index;
            int theta = getSizeClass(idx) + 2 * getLowNibble(selectedIndex);
            short s = heightMap[theta];
            int scaledSpeed = speed * (colIds[idx] * s >> 8 << 16) / 100;
            int angle = heading;

            // aimMode is the return value. It is 1 on tile type 4, 2 off the map or on a tile with
            // hasBit4, 3 when the target is reached, and 0 otherwise.
            aimMode = 0;
            resultFlags = 0;
            resultScale = 1;
            // 10000 and 1000 are "not yet" markers that are replaced by trail indices. animWidth
            // below 10000 forces aimMode 3 at the end.
            animWidth = 10000;
            pathIndex = 0;
            closeDepth = 1000;
            finishStep = 1000;
            lastSeen = 0;
            trailCount = 0;
            addTrailPoint(pos[0], pos[1], pos[2]);
            updateHeight(targetPos);

            velocity2[0] = cosFixed(angle) << 4;
            velocity2[1] = -sinFixed(angle) << 4;

            animY = rowBase;

            int mass = mulFixed(scaledSpeed, divFixed(3932160, 5570560));
            int z = divFixed(3932160, pitch);
            int surfaceImpulse = mulFixed(mulFixed(205887, 9175), z);

            setVec3(bounceCounts, 0, 0, 0);
            if (mirrored) {
                // bonusCount sets the strength of the side push. It is halved when colorTableA
                // marks the ammo as TYPE_NONE, otherwise it is made 1.5 times as strong when
                // colorTableB does.
                setVec3(bounceCounts, 65536 * bonusCount, 0, 0);
                rotate2D(bounceCounts, angleBase);
                bounceCounts[1] = -bounceCounts[1];
                if (colorTableA[ammoCount] == TYPE_NONE) {
                    bounceCounts[0] >>= 1;
                    bounceCounts[1] >>= 1;
                } else if (colorTableB[ammoCount] == TYPE_NONE) {
                    bounceCounts[0] = (bounceCounts[0] * 3) / 2;
                    bounceCounts[1] = (bounceCounts[1] * 3) / 2;
                }
            }
            // The spin axis is up × heading, which is horizontal and perpendicular to the shot,
            // with its size set by surfaceImpulse.
            setVec3(angularVelocity, 0, 0, 65536);
            crossVec3(angularVelocity, angularVelocity, velocity2);

            scaleVec3(angularVelocity, -surfaceImpulse);
            copyVec3(accelX, pos);
            copyVec3(dirY, velocity2);

            animY = divFixed(655360, animY) >> 16;

            // The launch velocity is mass times (cos(loft) * heading, sin(loft)).
            dirY[2] = sinDegrees(animY);
            dirY[0] = mulFixed(cosDegrees(animY), dirY[0]);
            dirY[1] = mulFixed(cosDegrees(animY), dirY[1]);
            scaleVec3(dirY, mass);
            setVec3(launchDir, velocity2[0], velocity2[1], 0);

            setVec3(acceleration, 0, 0, 0);

            if (animY == 0) {
                // A shot without loft starts rolling on the ground.
                timeStep *= 10;
                updateOrbit();
                accelX[2] = sampleHeight(accelX[0], accelX[1]);
                closeDepth = 0;
            } else {
                phase = 0;
            }
            wasCrashed = false;
            animHeight = 0;
            animX2 = 0;
            cacheDepth = -1;
            health = -1;
            eventA = -1;
            eventB = -1;
            eventArg = -2;
            beaconCount = 0;
            if (checkPath) {
                setupSpriteSlots();
            }
            eventDone = 0;
        }

        int[] prevPos = new int[3];
        copyVec3(prevPos, accelX);
        int[] path = new int[10];

        int loopCount = 0;
        int stopped = 0;
        int v;
        do {

            switch (phase) {
                case 0: {
                    // Flight: gravity, drag and spin lift.
                    int speedLen = vecLength(dirY);
                    int spinRatio = divFixed(speedLen, vecLength(angularVelocity));
                    int drag = divFixed(6635,
                            mulFixed(mulFixed(mulFixed(mulFixed(1018, 2407), speedLen), speedLen), 1008));
                    int liftBase = 4547 + mulFixed(spinRatio, 64744);
                    int dragCoef = mulFixed(spinRatio, 12384) + mulFixed(96012, mulFixed(spinRatio, spinRatio));
                    int dragScale = mulFixed(dragCoef, drag);
                    int liftScale = mulFixed(liftBase, drag);
                    setVec3(acceleration, 0, 0, -2108555);
                    int dragForce = -mulFixed(2108555, dragScale);
                    copyVec3(tempVec, dirY);
                    normalizeVec3(tempVec);
                    copyVec3(scaledVec, tempVec);
                    scaleVec3(scaledVec, dragForce);
                    acceleration[0] += scaledVec[0];
                    acceleration[1] += scaledVec[1];
                    acceleration[2] += scaledVec[2];
                    int liftForce = mulFixed(2108555, liftScale);
                    copyVec3(scaledVec, tempVec);
                    scaleVec3(scaledVec, liftForce);
                    // bounceCounts is a side push set only when mirrored, and it is cleared at the
                    // first ground contact (523), so it only acts before the first bounce.
                    acceleration[0] += bounceCounts[0];
                    acceleration[1] += bounceCounts[1];
                    acceleration[2] += liftForce;

                    long oldX = dirY[0];
                    long oldY = dirY[1];
                    long oldZ = dirY[2];
                    dirY[0] += mulFixed(acceleration[0], timeStep);
                    dirY[1] += mulFixed(acceleration[1], timeStep);
                    dirY[2] += mulFixed(acceleration[2], timeStep);
                    // Position advances by the average of the old and new velocity. The sums are
                    // in long so two large ints cannot overflow.
                    int avgX = (int) ((dirY[0] + oldX) / 2L);
                    int avgY = (int) ((dirY[1] + oldY) / 2L);
                    int avgZ = (int) ((dirY[2] + oldZ) / 2L);
                    accelX[0] += mulFixed(avgX, timeStep);
                    accelX[1] += mulFixed(avgY, timeStep);
                    accelX[2] += mulFixed(avgZ, timeStep);

                    // This records the trail index of the first step that descends before any
                    // contact. -1 means not yet.
                    if (health < 0 && animHeight == 0 && avgZ < 0) {
                        health = pathIndex;
                    }

                    // On the first flight step after a contact, the ball goes to updateOrbit, at
                    // half its horizontal speed, after more than 4 contacts or when the rebound's
                    // vertical speed is within 0..999.
                    if (wasCrashed) {
                        if (animHeight > 4 || dirY[2] >= 0 && dirY[2] < 1000) {
                            dirY[0] = dirY[0] / 2;
                            dirY[1] = dirY[1] / 2;
                            updateOrbit();
                        }
                        wasCrashed = false;
                    }
                    break;
                }
                case 1:
                case 2: {
                    // Rolling on the surface.
                    int cx;

                    // Auto runs skip map lookups and use a fixed surface type: 1 with loft and 2
                    // without.
                    if (isAuto) {
                        if (animY != 0) {
                            cx = 1;
                        } else {
                            cx = 2;
                        }
                    } else {
                        cx = tileTypeAt(accelX);
                        if (cx == 4) {
                            stopped = 1;
                            aimMode = 1;
                        }
                        if (hasBit4(cx)) {
                            stopped = 1;
                            aimMode = 2;
                        }
                    }

                    if (!isAuto && !aimLocked) {
                        fillTileColor(accelY, accelX[0], accelX[1]);
                        if (accelY[0] != 0 || accelY[1] != 0) {
                            accelY[2] <<= 1;
                            normalizeVec3(accelY);
                        }
                    } else {
                        copyVec3(accelY, defaultColor);
                    }
                    // accelTable has 7 entries per unitType, so lowNibble of the tile must be
                    // below 7.
                    int g = accelTable[unitType * 7 + lowNibble(cx)];
                    int n2 = timeStep;

                    int[] normal = accelY;
                    int[] vel = dirY;
                    int[] position = accelX;
                    int[] newAcc = acceleration;

                    boolean isRealSurface = lowNibble(tileTypeAt(position)) == 3;
                    // With no loft and horizontal speed below 256 on both axes, slope pull is
                    // dropped so the ball does not creep.
                    if (animY == 0 && absValue(vel[0]) < 256 && absValue(vel[1]) < 256) {
                        normal[0] = 0;
                        normal[1] = 0;
                    }
                    long h = dotVec3(vel, normal);

                    long hx = vel[0] + ((h * normal[0]) >> 16);
                    long hy = vel[1] + ((h * normal[1]) >> 16);
                    long hz = vel[2] + ((h * normal[2]) >> 16);

                    newAcc[0] = 0;
                    newAcc[1] = 0;
                    newAcc[2] = -2108555;

                    // Except on surface type 3, only the part of gravity along the slope is kept.
                    if (!isRealSurface) {
                        long p = dotVec3(newAcc, normal);
                        newAcc[0] -= (int) ((p * normal[0]) >> 16);
                        newAcc[1] -= (int) ((p * normal[1]) >> 16);
                        newAcc[2] -= (int) ((p * normal[2]) >> 16);
                    }
                    // animZ is decremented on every rolling step even when it is not positive.
                    // lastSlide decays by 9/10 each time it applies, so 1000 becomes 900, then
                    // 810.
                    if (animZ-- > 0 && !isInsideTouchArea(position[0], position[1]) && !isRealSurface) {
                        newAcc[0] += lastSlide[0];
                        newAcc[1] += lastSlide[1];
                        lastSlide[0] = (lastSlide[0] * 9) / 10;
                        lastSlide[1] = (lastSlide[1] * 9) / 10;
                    }

                    long k = g;
                    // Friction is multiplied by 8 after the first target pass when cellCursor is
                    // 1.
                    if (cellCursor == 1 && animX2 >= 1) {
                        k <<= 3;
                    }

                    newAcc[0] -= (int) ((k * hx) >> 16);
                    newAcc[1] -= (int) ((k * hy) >> 16);
                    newAcc[2] -= (int) ((k * hz) >> 16);

                    long oldX = vel[0];
                    long oldY = vel[1];

                    vel[0] += mulFixed(newAcc[0], n2);
                    vel[1] += mulFixed(newAcc[1], n2);
                    vel[2] += mulFixed(newAcc[2], n2);

                    // With no loft, a negative ratio means the velocity now points against the
                    // launch direction (their dot product is negative), so the ball is stopped
                    // there instead of rolling back.
                    if (cellCursor == 0 && phase != 2 && !isStalled(accelX, dirY)) {
                        if (animY == 0) {
                            int oz3 = divFixed(mulFixed(vecLength(vel), vecLength(launchDir)),
                                    dotVec3(vel, launchDir)) >> 4;

                            if (oz3 < 0) {
                                vel[0] = 0;
                                vel[1] = 0;
                                vel[2] = 0;
                                // This break leaves only the switch, so the position is not
                                // advanced on this step. The loop test still runs.
                                break;
                            }
                        }
                    }

                    // Only x and y are integrated while rolling, and z is left as is.
                    long newX = (vel[0] + oldX) / 2;
                    long newY = (vel[1] + oldY) / 2;

                    position[0] += mulFixed((int) newX, n2);
                    position[1] += mulFixed((int) newY, n2);
                    break;
                }
                default:
                    break;
            }

            if (!inMapBounds(accelX) && !isAuto) {
                aimMode = 2;

                // This break is outside the switch, so it leaves the whole do-while loop, as do
                // the breaks at 457, 462, 538 and 732. The breaks inside the switch only end the
                // current phase's step.
                break;
            }

            if (checkPath && phase == 0) {
                // This reads the last recorded trail node, so pathIndex must be at least 1 here.
                // The setup's addTrailPoint call comes first for that reason.
                int[] ox = pathNodes[pathIndex - 1];
                int[] nx = accelX;
                int[] output = path;

                if (ox[0] == nx[0] && ox[1] == nx[1]) {
                    output[0] = 0;
                } else {
                    sweepCollision(output, ox, nx);
                    if (output[0] == 1) {
                        int ib = output[1];
                        if (ib != -1) {
                            // The shift by 15 rather than 16 doubles the term, so the normal
                            // component held in output[7..9] is reflected rather than removed.
                            // output[6] then scales the outgoing speed.
                            long dott = ((long) dirY[0] * output[7] + (long) dirY[1] * output[8]
                                    + (long) dirY[2] * output[9]) >> 16;
                            dirY[0] -= (int) ((dott * output[7]) >> 15);
                            dirY[1] -= (int) ((dott * output[8]) >> 15);
                            dirY[2] -= (int) ((dott * output[9]) >> 15);
                            dirY[0] = (int) ((dirY[0] * (long) output[6]) >> 16);
                            dirY[1] = (int) ((dirY[1] * (long) output[6]) >> 16);

                            // Event 31 always sends the ball upward instead of scaling its
                            // vertical speed.
                            if (eventData[ib][3] == 31) {
                                if (dirY[2] < 0) {
                                    dirY[2] = -dirY[2];
                                }
                            } else {
                                dirY[2] = (int) ((dirY[2] * (long) output[6]) >> 16);
                            }
                            int h1 = eventData[ib][3];
                            // Java masks int shift counts to 5 bits, so event ids need to stay
                            // below 32 to get separate bits.
                            eventDone |= (1 << h1);

                            // Log each change of hit event as an (index, event) pair.
                            if ((beaconCount != 0 && beaconLog[((beaconCount - 1) << 1) + 1] != h1)
                                    || beaconCount == 0) {
                                beaconLog[beaconCount << 1] = pathIndex - 1;
                                beaconLog[(beaconCount << 1) + 1] = h1;
                                beaconCount++;
                            }
                        }
                    }

                }
            }
            // eventA and eventB hold the first trail index after event bit 0 or 1 is set.
            if ((eventDone & 1) != 0 && eventA < 0) {
                eventA = pathIndex;
            }
            if ((eventDone & 2) != 0 && eventB < 0) {
                eventB = pathIndex;
            }
            if (accelX[2] < 0 && phase == 0) {
                // Ground contact.
                if (isAuto) {
                    copyVec3(accelY, defaultColor);
                } else {
                    fillTileColor(accelY, accelX[0], accelX[1]);
                }
                int z;
                if (isAuto) {
                    z = 1;
                } else {
                    z = tileTypeAt(accelX);

                    if (isVisible) {
                        switch (lowNibble(z)) {
                            case 0:
                                allocSprite(pathIndex, 3);
                                eventArg = 9;
                                break;
                            case 1:
                                allocSprite(pathIndex, 2);
                                eventArg = 8;
                                break;
                            case 2:
                                eventArg = 8;
                                break;
                            case 3:
                                allocSprite(pathIndex, 0);
                                eventArg = 7;
                                break;
                            case 4:
                                allocSprite(pathIndex, 1);
                                cacheDepth = pathIndex;
                                eventArg = 10;
                                break;
                            case 6:
                                allocSprite(pathIndex, 4);
                                eventArg = 9;
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (z == 4) {
                    aimMode = 1;

                    break;
                }
                if (hasBit4(z)) {
                    aimMode = 2;

                    break;
                }
                if (lowNibble(z) == 1 && (accelY[0] != 0 || accelY[1] != 0)) {
                    int[] t = new int[3];

                    copyVec3(t, dirY);
                    normalizeVec3(t);

                    int oht = dotVec3(t, accelY);

                    // On a nearly tangential hit (|dot| below 50000 of 65536), the normal is
                    // pulled toward the reversed direction of travel and halved.
                    if (absValue(oht) < 50000) {
                        accelY[0] = (accelY[0] - t[0]) >> 1;
                        accelY[1] = (accelY[1] - t[1]) >> 1;
                        accelY[2] = (accelY[2] - t[2]) >> 1;
                    }
                }
                if (z == 6) {
                    dirY[0] = 0;
                    dirY[1] = 0;
                }
                // c is the speed along the surface normal. It is removed here and reused at 519,
                // scaled by accelRateTable, as the rebound.
                int c = dotVec3(dirY, accelY);
                dirY[0] -= mulFixed(c, accelY[0]);
                dirY[1] -= mulFixed(c, accelY[1]);
                dirY[2] -= mulFixed(c, accelY[2]);
                // Once event bit 0 or 1 is set, spin and slide carry-over are cleared on each
                // contact.
                if ((eventDone & 3) != 0) {
                    angularVelocity[0] = 0;
                    angularVelocity[1] = 0;
                    angularVelocity[2] = 0;
                    dragY = 0;
                    dragX = 0;
                    lastSlide[0] = 0;
                    lastSlide[1] = 0;
                }
                int i = c;

                int cx_ = mulFixed(accelY[1], dirY[2]) - mulFixed(accelY[2], dirY[1]);
                int cy_ = mulFixed(accelY[2], dirY[0]) - mulFixed(accelY[0], dirY[2]);
                int cz_ = mulFixed(accelY[0], dirY[1]) - mulFixed(accelY[1], dirY[0]);

                int ox_ = mulFixed(accelY[1], angularVelocity[2]) - mulFixed(accelY[2], angularVelocity[1]);
                int oy_ = mulFixed(accelY[2], angularVelocity[0]) - mulFixed(accelY[0], angularVelocity[2]);
                int oz_ = mulFixed(accelY[0], angularVelocity[1]) - mulFixed(accelY[1], angularVelocity[0]);

                // sphereKick is (7b - 5) / 2 with b = surfaceBounce and 65536 as one. For example,
                // b = 65536 gives 65536, and b = 45056 gives about 4506.
                int sphereKick = mulFixed(32768, mulFixed(458752, surfaceBounce(lowNibble(z), unitType)) - 327680);

                dirY[0] = mulFixed(65536 - surfaceBounce(lowNibble(z), unitType), ox_)
                        + mulFixed(sphereKick, dirY[0]);
                dirY[1] = mulFixed(65536 - surfaceBounce(lowNibble(z), unitType), oy_)
                        + mulFixed(sphereKick, dirY[1]);
                dirY[2] = mulFixed(65536 - surfaceBounce(lowNibble(z), unitType), oz_)
                        + mulFixed(sphereKick, dirY[2]);

                int av = mulFixed(165536, surfaceBounce(lowNibble(z), unitType) - 65536);
                angularVelocity[0] += mulFixed(av, cx_);
                angularVelocity[1] += mulFixed(av, cy_);
                angularVelocity[2] += mulFixed(av, cz_);

                int g = mulFixed(i, accelRateTable[unitType * 7 + lowNibble(z)]);
                dirY[0] -= mulFixed(g, accelY[0]);
                dirY[1] -= mulFixed(g, accelY[1]);
                dirY[2] -= mulFixed(g, accelY[2]);
                setVec3(bounceCounts, 0, 0, 0);
                if (dirY[2] >= 0 && dirY[2] <= 2000 && !holdState) {
                    updateOrbit();
                }
                // The ball is clamped onto the ground plane after every contact.
                accelX[2] = 0;
                wasCrashed = true;
                // Only the first contact records cacheDepth and clears spin. animHeight counts
                // contacts and is used at 237.
                if (animHeight++ == 0) {
                    cacheDepth = pathIndex;
                    angularVelocity[0] = 0;
                    angularVelocity[1] = 0;
                    angularVelocity[2] = 0;
                }

                if (holdState) {

                    break;
                }
            }

            if (!isAuto && (wasCrashed || phase != 0)) {
                // Check the last segment against the target.
                int vector[] = dirY;
                int nextPoint[] = accelX;
                int oldPoint[] = prevPos;

                int startX = nextPoint[0];
                int startY = nextPoint[1];

                int oldX = oldPoint[0];
                int oldY = oldPoint[1];
                int segAngle = angleOf(startX - oldX, startY - oldY);
                // The segment is shifted 28672 along the travel direction before testing against
                // the target.
                long segX = (28672 * cosFixed(segAngle)) >> 12;
                long segY = (-28672 * sinFixed(segAngle)) >> 12;

                long segStartX = oldX + segX - targetPos2[0];
                long segStartY = oldY + segY - targetPos2[1];

                long toTargetX = startX - targetPos2[0];
                long toTargetY = startY - targetPos2[1];

                long segEndX = toTargetX + segX;
                long segEndY = toTargetY + segY;

                targetCheck: {
                    // A cheap box test (49152 on each axis) runs before the exact circle test.
                    if (min(absValue((int) segStartY), absValue((int) segEndY)) <= 49152
                            && min(absValue((int) segStartX), absValue((int) segEndX)) <= 49152) {

                        // Coordinates are shifted down by 8 so the squared terms below stay within
                        // long. 6400 is a radius of 80 in these units, and 36864 is a radius of
                        // 192.
                        long segStartXC = segStartX >> 8;
                        long segStartYC = segStartY >> 8;
                        long segEndXC = segEndX >> 8;
                        long segEndYC = segEndY >> 8;

                        long t1 = (segEndXC - segStartXC) * (segEndXC - segStartXC)
                                + (segEndYC - segStartYC) * (segEndYC - segStartYC);

                        long t2 = (((segEndXC - segStartXC) * segStartXC + (segEndYC - segStartYC) * segStartYC)
                                << 1);

                        long dd2s = segStartXC * segStartXC + segStartYC * segStartYC;
                        boolean pulled = false;

                        if (t1 != 0L) {
                            boolean hasImmediateImpact = phase == 2;
                            boolean bx = false;

                            if (!hasImmediateImpact) {
                                long havingImpact = toTargetX >> 8;
                                long havingImpact2 = toTargetY >> 8;
                                // An end point within the radius captures at once, and bx skips
                                // the path correction after the pull.
                                if (havingImpact * havingImpact + havingImpact2 * havingImpact2 < 6400L) {
                                    hasImmediateImpact = true;
                                    bx = true;
                                } else {
                                    // p is the parameter of the segment point closest to the
                                    // target, on a 0..256 scale: -(t2 / 2) / t1 * 256. Only a
                                    // closest point with p inside 0..256 counts as a pass within
                                    // the radius.
                                    long p = -(t2 << 7) / t1;
                                    long q = 256L - p;
                                    long px = (q * segStartXC + p * segEndXC) >> 8;
                                    long py = (q * segStartYC + p * segEndYC) >> 8;
                                    hasImmediateImpact = px * px + py * py < 6400L && p >= 0L && p <= 256L;
                                }
                                // A nonzero cellCursor disables capture on a pass. cellCursor is
                                // reset to 0 after every call.
                                if (cellCursor > 0) {
                                    hasImmediateImpact = false;
                                    bx = false;
                                }
                            }
                            long dd2s_;
                            int gg;
                            if (hasImmediateImpact) {
                                dd2s_ = dd2s - 6400L;
                                gg = 128;
                                phase = 2;

                                if (animWidth > pathIndex) {
                                    animWidth = pathIndex;

                                    pullTowardCenter(nextPoint, vector);
                                    pulled = true;
                                }
                                if (bx) {
                                    break targetCheck;
                                }
                            } else {
                                dd2s_ = dd2s - 36864L;
                                gg = 100;
                            }
                            // A negative discriminant means the segment misses the circle. Once
                            // captured (phase 2), it is clamped to 0 so the ball stays held.
                            long st = t2 * t2 - ((t1 * dd2s_) << 2);
                            if (st < 0L) {
                                if (phase != 2) {
                                    break targetCheck;
                                }
                                st = 0L;
                            }
                            long sqrtt = approxSqrt(st);
                            // These are the quadratic roots (-b ± sqrt) / 2a, scaled so 1024 is
                            // the end of the segment. The <<9 divided by t1 is the same as 1024 /
                            // (2 * t1), because t2 already holds the doubled linear term.
                            int ans1 = (int) (((-t2 + sqrtt) << 9) / t1);
                            int ans2 = (int) (((-t2 - sqrtt) << 9) / t1);
                            if (ans1 > ans2) {
                                int temp = ans1;
                                ans1 = ans2;
                                ans2 = temp;
                            }

                            if (ans1 > 1024) {
                                if (phase != 2) {
                                    break targetCheck;
                                }
                                ans2 = 1024;
                            }
                            if (ans2 < 0) {
                                if (phase != 2) {
                                    break targetCheck;
                                }
                                ans2 = 0;
                            }
                            if (ans2 <= 1024) {
                                if (cellCursor == 0 && phase == 2 || animX2 < 1) {
                                    // (end - start) in >>8 units times ans2, divided by 4, undoes
                                    // both the >>8 and the 1024 scale. For example, ans2 = 512
                                    // lands halfway between oldPoint and the new position.
                                    nextPoint[0] = (int) (oldPoint[0]
                                            + (segEndXC - segStartXC) * ans2 / 4L);
                                    nextPoint[1] = (int) (oldPoint[1]
                                            + (segEndYC - segStartYC) * ans2 / 4L);

                                }
                                if (!pulled) {
                                    animX2++;

                                    if (cellCursor == 0 || animX2 <= 1) {
                                        long centerX = targetPos2[0] - nextPoint[0];
                                        long centerY = targetPos2[1] - nextPoint[1];

                                        if (cellCursor != 0) {
                                            long distt = sqrtLong(centerX * centerX + centerY * centerY);

                                            if (distt == 0L) {
                                                distt = 1L;
                                            }
                                            centerX = (centerX << 16) / distt;
                                            centerY = (centerY << 16) / distt;
                                            copyVec3(normalY, vector);
                                            normalY[2] = 0;
                                            normalizeVec3(normalY);
                                            long lo = (normalY[0] * centerX + normalY[1] * centerY) >> 16;

                                            // lo below -65000 (of 65536) means the heading points
                                            // almost straight away from the center. The direction
                                            // is then turned by a random signed angle in 341..682
                                            // so the push is not exactly head-on.
                                            if (lo < -65000L) {
                                                int z = 1;
                                                z *= (randomRange(0, 1) == 0 ? 1 : -1);
                                                z *= randomRange(341, 682);
                                                int cs = cosFixed(z);
                                                int ss = sinFixed(z);

                                                rotate2DByCosSin(normalY, cs, ss);

                                                centerX = -normalY[0];
                                                centerY = -normalY[1];
                                            }
                                        }
                                        long dist = sqrtLong(centerX * centerX + centerY * centerY);

                                        if (dist == 0L) {
                                            dist = 1L;
                                        }
                                        centerX = ((centerX << 16) / dist);
                                        centerY = ((centerY << 16) / dist);

                                        long ling = vector[0] * centerX + vector[1] * centerY;
                                        ling >>= 16;

                                        if (cellCursor != 0) {
                                            gg = 256;
                                        }
                                        if (cellCursor == 1 || phase == 2) {

                                            // This removes (1 + gg/256) times the velocity
                                            // component toward the center. For example, gg = 256
                                            // gives a factor of 2 and mirrors that component, gg =
                                            // 128 gives 1.5, and gg = 100 gives about 1.39.
                                            long xx = (((centerX * ling) >> 16) * (gg + 256)) / 256L;
                                            long yy = (((centerY * ling) >> 16) * (gg + 256)) / 256L;
                                            vector[0] -= (int) xx;
                                            vector[1] -= (int) yy;
                                        }
                                    }
                                }
                            }
                        } else if (phase == 2 || dd2s - 6400L <= 10L) {
                            phase = 2;
                            aimMode = 3;
                            if (animWidth > pathIndex) {
                                animWidth = pathIndex;
                            }
                        }
                    }
                }

                targetChecked = 1;
                if (aimMode == 3) {

                    break;
                }
            }

            if (isVisible) {
                if (closeDepth == 1000 && phase == 1) {
                    closeDepth = pathIndex;
                }
                if (finishStep == 1000 && aimMode == 3) {
                    finishStep = pathIndex;
                }
                // Each normal step adds 5 evenly spaced points between prevPos and the new
                // position. For example, x from 0 to 600 adds 100 through 500.
                if ((timeStep != 6553 && phase != 2)) {
                    for (int b = 1; b < 6; b++) {
                        addTrailPoint(prevPos[0] + (accelX[0] - prevPos[0]) * b / 6, prevPos[1] + (accelX[1] - prevPos[1]) * b / 6,
                                prevPos[2] + (accelX[2] - prevPos[2]) * b / 6);
                    }

                } else {
                    addTrailPoint(accelX[0], accelX[1], accelX[2]);
                }
            }
            copyVec3(prevPos, accelX);
            setVec3(tempVec, dirY[0], dirY[1], 0);
            v = vecLength(tempVec);

            if (v < 16384) {
                if (lastSeen == 0) {
                    lastSeen = pathIndex;
                }
            }
        } while ((v >= 16384 || (animY == 0 || v >= 6553) && (v >= 16384 || phase == 1 && isStalled(accelX, dirY))
                && (v >= 6553 || !isStalled(accelX, dirY))) && ++loopCount < 1000 && stopped == 0);

        // Landing on a tile with hasBit4 after any event still counts as result 2.
        if (eventDone != 0 && aimMode != 2 && hasBit4(tileTypeAt(accelX))) {
            aimMode = 2;
        }

        cellCursor = 0;
        if (animWidth < 10000) {
            aimMode = 3;
            if (finishStep == 1000) {
                finishStep = pathIndex;
            }

        }

        addTrailPoint(accelX[0], accelX[1], accelX[2]);
        if (isVisible && !holdState) {
            int ite = 20;
            if (aimMode == 1 || aimMode == 2) {
                ite = 2;
            }
            int ox = accelX[0];
            int oy = accelX[1];
            int oz = accelX[2];

            int ox2 = 0;
            int oy2 = 0;
            int oz2 = 0;

            int ox3 = 0;
            int oy3 = 0;
            int oz3 = 0;

            // The sink animation moves 14, 13, ... 0 times ox2 over 15 steps, covering 210/225 of
            // the gap. The later iterations repeat the last point, padding the trail to 20 points.
            if (aimMode == 3) {

                ox2 = ((targetPos2[0] - ox) * 2) / 225;
                oy2 = ((targetPos2[1] - oy) * 2) / 225;
                oz2 = ((targetPos2[2] - oz) * 2) / 225;

                ox3 = ox2 * 15;
                oy3 = oy2 * 15;
                oz3 = oz2 * 15;
            }
            for (int e = 0; e < ite; e++) {
                addTrailPoint(ox, oy, oz);
                if (e < 15) {
                    ox3 -= ox2;
                    oy3 -= oy2;
                    oz3 -= oz2;
                    ox += ox3;
                    oy += oy3;
                    oz += oz3;
                }

            }
        }

        // costValue is the distance from the first to the last trail node.
        costValue = distanceBetween(pathNodes[0], pathNodes[pathIndex - 1]);

        return aimMode;
    }

}
