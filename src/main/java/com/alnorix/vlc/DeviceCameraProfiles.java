/*
 * Maps the running Android device and a chosen camera to a fixed triple of two integers and a
 * float, returned as an immutable CameraProfile. forSource joins Build.MANUFACTURER and
 * Build.MODEL with a comma, then walks an ordered chain of case-sensitive prefix tests. Each test
 * is paired with a check for CAMERA_FRONT or CAMERA_BACK, and the first test that passes returns a
 * new profile. Because matching stops at the first hit, a longer prefix must sit above any shorter
 * prefix it extends. Nothing is cached between calls: each call reads the Build fields again and
 * either allocates a fresh profile or returns null when nothing matches.
 */
package com.alnorix.vlc;

import android.os.Build;

/**
 * Holds only the static lookup and the nested value type; being package-private, it can be used
 * only from code in com.alnorix.vlc.
 */
class DeviceCameraProfiles {

  // Per-device camera parameters keyed by "manufacturer,model" prefix; null for unknown devices.
  static CameraProfile forSource(VlcDecoder.VlcDecoderSource source) {

    // Building the key once lets every later test be a plain startsWith on one string. For
    // Build.MANUFACTURER "samsung" and Build.MODEL "SM-G920F" the key is "samsung,SM-G920F", so a
    // table prefix such as "samsung,SM-G92" accepts every samsung model that begins with SM-G92.
    // String.startsWith is case-sensitive, so the manufacturer must be spelled with the same case
    // as in the table ("samsung", "HUAWEI", "LGE").
    String id = Build.MANUFACTURER + "," + Build.MODEL;

    // The Nexus 5X lines must stay above the Nexus 5 lines. "LGE,Nexus 5X" also starts with
    // "LGE,Nexus 5", so with the order reversed a Nexus 5X front camera would get (438, 45, -0.4f)
    // instead of (641, 390, 0.5f).
    if (id.startsWith("LGE,Nexus 5X") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(641, 390, 0.5f);
    if (id.startsWith("LGE,Nexus 5X") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(731, 597, -0.3f);
    // Reached only when the key did not start with "LGE,Nexus 5X" or the source was not one of the
    // two cameras; a key of exactly "LGE,Nexus 5" lands here.
    if (id.startsWith("LGE,Nexus 5") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(438, 45, -0.4f);
    if (id.startsWith("LGE,Nexus 5") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(642, 392, 0);
    // Each device takes two consecutive lines, front then back. The source check is part of the
    // same condition, so a key that matches the prefix but asks for another source falls through
    // the rest of the chain.
    if (id.startsWith("samsung,SM-G92") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(665, 445, 0.1f);
    if (id.startsWith("samsung,SM-G92") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(485, 32, 0.3f);
    if (id.startsWith("samsung,SM-G93") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(663, 440, 0.4f);
    if (id.startsWith("samsung,SM-G93") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(657, 427, 0);
    if (id.startsWith("samsung,SM-G95") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(680, 477, 0.3f);
    if (id.startsWith("samsung,SM-G95") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(654, 419, 0.2f);
    if (id.startsWith("samsung,SM-N92") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(663, 441, -0.5f);
    if (id.startsWith("samsung,SM-N92") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(500, 67, -0.1f);

    // The parenthesised OR lets one line serve several model variants: any of the three prefixes,
    // together with the front camera, yields (480, 239, -0.1f).
    if ((id.startsWith("HUAWEI,EVA-L09") || id.startsWith("HUAWEI,EVA-L19") || id.startsWith("HUAWEI,EVA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(480, 239, -0.1f);
    if ((id.startsWith("HUAWEI,EVA-L09") || id.startsWith("HUAWEI,EVA-L19") || id.startsWith("HUAWEI,EVA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1139, 888, -0.2f);
    // Here the three OR terms are the same prefix, so the condition reduces to a single startsWith
    // on "HUAWEI,VIE-L29". The same holds for the other lines written in this form with one
    // repeated prefix.
    if ((id.startsWith("HUAWEI,VIE-L29") || id.startsWith("HUAWEI,VIE-L29") || id.startsWith("HUAWEI,VIE-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(633, 32, -0.5f);
    if ((id.startsWith("HUAWEI,VIE-L29") || id.startsWith("HUAWEI,VIE-L29") || id.startsWith("HUAWEI,VIE-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(934, 534, -0.3f);
    if ((id.startsWith("HUAWEI,MHA-L29") || id.startsWith("HUAWEI,MHA-L29") || id.startsWith("HUAWEI,MHA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(633, 375, 0.1f);
    if ((id.startsWith("HUAWEI,MHA-L29") || id.startsWith("HUAWEI,MHA-L29") || id.startsWith("HUAWEI,MHA-L29")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(732, 620, 0.6f);
    if ((id.startsWith("HUAWEI,FRD-L09") || id.startsWith("HUAWEI,FRD-L09") || id.startsWith("HUAWEI,FRD-L09")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(480, 239, 0);
    if ((id.startsWith("HUAWEI,FRD-L09") || id.startsWith("HUAWEI,FRD-L09") || id.startsWith("HUAWEI,FRD-L09")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(935, 536, -0.6f);
    if ((id.startsWith("HUAWEI,BLN-L21") || id.startsWith("HUAWEI,BLN-L21") || id.startsWith("HUAWEI,BLN-L21")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(535, 138, 0.5f);
    if ((id.startsWith("HUAWEI,BLN-L21") || id.startsWith("HUAWEI,BLN-L21") || id.startsWith("HUAWEI,BLN-L21")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(720, 565, 0.2f);

    if ((id.startsWith("HTC,HTC 10") || id.startsWith("HTC,HTC 10") || id.startsWith("HTC,HTC 10")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(665, 444, 0.4f);
    if ((id.startsWith("HTC,HTC 10") || id.startsWith("HTC,HTC 10") || id.startsWith("HTC,HTC 10")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(701, 527, 0.7f);
    if ((id.startsWith("motorola,XT1650") || id.startsWith("motorola,XT1650") || id.startsWith("motorola,XT1650")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(643, 395, 0.2f);
    if ((id.startsWith("motorola,XT1650") || id.startsWith("motorola,XT1650") || id.startsWith("motorola,XT1650")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(642, 386, -0.4f);

    if ((id.startsWith("LGE,LG-H845") || id.startsWith("LGE,LG-H845") || id.startsWith("LGE,LG-H845")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(644, 397, -0.4f);
    if ((id.startsWith("LGE,LG-H845") || id.startsWith("LGE,LG-H845") || id.startsWith("LGE,LG-H845")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(479, 20, -0.5f);
    if ((id.startsWith("LGE,LG-H990") || id.startsWith("LGE,LG-H990") || id.startsWith("LGE,LG-H990")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(681, 482, 0.2f);
    if ((id.startsWith("LGE,LG-H990") || id.startsWith("LGE,LG-H990") || id.startsWith("LGE,LG-H990")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(483, 27, 0.4f);

    // SM-N95 uses the same focal pairs as SM-G95 (680, 477 front and 654, 419 back), but with a
    // front skew of 0.4f instead of 0.3f.
    if (id.startsWith("samsung,SM-N95") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(680, 477, 0.4f);
    if (id.startsWith("samsung,SM-N95") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(654, 419, 0.2f);
    // SM-A52 returns equal values for both cameras, so the source only decides whether a profile
    // is returned at all, not which numbers it holds. SM-A72 and SM-A60 below behave the same way.
    if (id.startsWith("samsung,SM-A52") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(661, 435, -0.3f);
    if (id.startsWith("samsung,SM-A52") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(661, 435, -0.3f);
    if (id.startsWith("samsung,SM-G96") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(680, 477, 0.5f);
    if (id.startsWith("samsung,SM-G96") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(654, 419, 0.5f);

    // Unlike the lines above, these three terms differ, so CLT-L29, CLT-L09 and CLT-AL00 models
    // all share one pair of profiles.
    if ((id.startsWith("HUAWEI,CLT-L29") || id.startsWith("HUAWEI,CLT-L09") || id.startsWith("HUAWEI,CLT-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(994, 248, -0.6f);
    if ((id.startsWith("HUAWEI,CLT-L29") || id.startsWith("HUAWEI,CLT-L09") || id.startsWith("HUAWEI,CLT-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(750, 653, -0.5f);

    if ((id.startsWith("HUAWEI,EML-L29") || id.startsWith("HUAWEI,EML-L09") || id.startsWith("HUAWEI,EML-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(995, 249, -0.2f);
    if ((id.startsWith("HUAWEI,EML-L29") || id.startsWith("HUAWEI,EML-L09") || id.startsWith("HUAWEI,EML-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(750, 653, -0.5f);

    if (id.startsWith("samsung,SM-A72") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(662, 437, 0);
    if (id.startsWith("samsung,SM-A72") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(662, 437, 0);
    if (id.startsWith("samsung,SM-A60") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(658, 428, 0);
    if (id.startsWith("samsung,SM-A60") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(658, 428, 0);

    if ((id.startsWith("HUAWEI,VKY-L29") || id.startsWith("HUAWEI,VKY-L09") || id.startsWith("HUAWEI,VKY-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(689, 500, 0);
    if ((id.startsWith("HUAWEI,VKY-L29") || id.startsWith("HUAWEI,VKY-L09") || id.startsWith("HUAWEI,VKY-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(589, 290, 0.1f);

    if (id.startsWith("samsung,SM-N96") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(680, 477, 0.2f);
    if (id.startsWith("samsung,SM-N96") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(654, 419, 0.8f);

    if (id.startsWith("samsung,SM-A75") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(644, 396, -0.2f);
    if (id.startsWith("samsung,SM-A75") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(644, 396, 0.1f);
    if (id.startsWith("samsung,SM-A53") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(680, 477, 0.3f);
    if (id.startsWith("samsung,SM-A53") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(657, 426, -0.1f);
    if (id.startsWith("samsung,SM-A32") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(687, 494, -0.4f);
    if (id.startsWith("samsung,SM-A32") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(709, 544, 0.2f);

    if (id.startsWith("samsung,SM-J73") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(690, 502, 0.5f);
    if (id.startsWith("samsung,SM-J73") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(709, 544, 0.2f);

    if (id.startsWith("samsung,SM-J53") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(517, 623, -0.2f);
    if (id.startsWith("samsung,SM-J53") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(709, 544, 0.2f);

    if (id.startsWith("samsung,SM-J33") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(493, 543, -0.4f);
    // Zero skew is written here as 0.0f and elsewhere as 0 or 0f. An int 0 is widened to the float
    // parameter, so all three give the same value.
    if (id.startsWith("samsung,SM-J33") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(486, 519, 0.0f);

    if ((id.startsWith("HTC,HTC U11") || id.startsWith("HTC,HTC U11") || id.startsWith("HTC,HTC U11")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(702, 530, 0.4f);
    if ((id.startsWith("HTC,HTC U11") || id.startsWith("HTC,HTC U11") || id.startsWith("HTC,HTC U11")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(491, 536, 0.4f);

    // SNE-LX1, SNE-LX2 and SNE-LX3 share one pair of profiles, and both cameras have a focalX
    // above 1000 (1013 front, 1003 back).
    if ((id.startsWith("HUAWEI,SNE-LX1") || id.startsWith("HUAWEI,SNE-LX2") || id.startsWith("HUAWEI,SNE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(1013, 695, 0);
    if ((id.startsWith("HUAWEI,SNE-LX1") || id.startsWith("HUAWEI,SNE-LX2") || id.startsWith("HUAWEI,SNE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1003, 689, 0.3f);

    if ((id.startsWith("HUAWEI,ANE-LX1") || id.startsWith("HUAWEI,ANE-LX2") || id.startsWith("HUAWEI,ANE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(598, 565, 0.3f);
    if ((id.startsWith("HUAWEI,ANE-LX1") || id.startsWith("HUAWEI,ANE-LX2") || id.startsWith("HUAWEI,ANE-LX3")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(757, 642, 0.1f);

    if ((id.startsWith("HUAWEI,VOG-L29") || id.startsWith("HUAWEI,VOG-L09") || id.startsWith("HUAWEI,VOG-L04")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(539, 158, 0);
    if ((id.startsWith("HUAWEI,VOG-L29") || id.startsWith("HUAWEI,VOG-L09") || id.startsWith("HUAWEI,VOG-L04")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(831, 855, -0.4f);

    if (id.startsWith("samsung,SM-G97") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(815, 787, 0.5f);
    if (id.startsWith("samsung,SM-G97") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1297, 598, -0.2f);
    // This prefix carries four model characters, so it is narrower than the three-character
    // families such as SM-G92: "samsung,SM-A705FN" matches, while "samsung,SM-A70" alone does not.
    if (id.startsWith("samsung,SM-A705") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(831, 826, 0);
    if (id.startsWith("samsung,SM-A705") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(674, 466, -0.1f);
    if (id.startsWith("samsung,SM-A505") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(806, 767, 0.5f);
    if (id.startsWith("samsung,SM-A505") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(659, 432, -0.5f);
    // The manufacturer part must read exactly "Xiaomi" with this case; a key beginning
    // "xiaomi,Redmi Note 7" would skip this line.
    if (id.startsWith("Xiaomi,Redmi Note 7") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(1282, 584, 0f);
    if (id.startsWith("Xiaomi,Redmi Note 7") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(668, 451, -0.4f);
    if (id.startsWith("samsung,SM-N97") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(815, 787, 0.7f);
    if (id.startsWith("samsung,SM-N97") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1298, 600, -0.3f);
    if ((id.startsWith("HUAWEI,BLA-L29") || id.startsWith("HUAWEI,BLA-A09") || id.startsWith("HUAWEI,BLA-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(529, 378, -0.4f);
    if ((id.startsWith("HUAWEI,BLA-L29") || id.startsWith("HUAWEI,BLA-A09") || id.startsWith("HUAWEI,BLA-AL00")) && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(834, 403, 0.8f);

    // OPPO entries use full model numbers as prefixes. CPH1941 and CPH1907 share the same front
    // values (676, 470, -0.5f) but differ for the back camera.
    if (id.startsWith("OPPO,CPH1941") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(676, 470, -0.5f);
    if (id.startsWith("OPPO,CPH1941") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(669, 455, -0.1f);
    if (id.startsWith("OPPO,CPH1907") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(676, 470, -0.5f);
    if (id.startsWith("OPPO,CPH1907") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(930, 1053, 0);

    if (id.startsWith("samsung,SM-J600") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(636, 378, -0.1f);
    if (id.startsWith("samsung,SM-J600") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(484, 514, 0);

    if (id.startsWith("OPPO,CPH1951") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(942, 1110, 0.2f);
    if (id.startsWith("OPPO,CPH1951") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(642, 413, -0.5f);

    // startsWith matches literally, so the spaces and parentheses in this model name are ordinary
    // characters, not a pattern.
    if (id.startsWith("motorola,moto g(7) plus") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(691, 505, 0.1f);
    if (id.startsWith("motorola,moto g(7) plus") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(657, 427, -0.1f);

    if (id.startsWith("Xiaomi,Redmi Note 8T") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(1282, 584, 0f);
    if (id.startsWith("Xiaomi,Redmi Note 8T") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(668, 438, -0.7f);

    if (id.startsWith("Xiaomi,Mi 9 SE") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(657, 425, -0.3f);
    if (id.startsWith("Xiaomi,Mi 9 SE") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(641, 390, -0.3f);

    if (id.startsWith("samsung,SM-G970") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(815, 787, 0.7f);
    if (id.startsWith("samsung,SM-G970") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1297, 598, -0.2f);

    if (id.startsWith("samsung,SM-G981") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(814, 787, 0.3f);
    if (id.startsWith("samsung,SM-G981") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1298, 600, -0.3f);

    if (id.startsWith("samsung,SM-G977") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(815, 787, 0.6f);
    if (id.startsWith("samsung,SM-G977") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(1297, 598, -0.2f);

    if (id.startsWith("samsung,SM-A515") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(798, 749, 0);
    if (id.startsWith("samsung,SM-A515") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(752, 645, 0.3f);

    if (id.startsWith("samsung,SM-G781") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(797, 748, -0.8f);
    if (id.startsWith("samsung,SM-G781") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(743, 625, -0.6f);

    if (id.startsWith("samsung,SM-N986") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(746, 631, 0.4f);
    if (id.startsWith("samsung,SM-N986") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(670, 457, 0.1f);

    // Here focalY (952) exceeds focalX (617) for the front camera, as it also does for the SM-F926
    // front camera (649 and 1056).
    if (id.startsWith("samsung,SM-G998") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(617, 952, 0.1f);
    if (id.startsWith("samsung,SM-G998") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(670, 457, 0.1f);

    if (id.startsWith("samsung,SM-F926") && source == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) return new CameraProfile(649, 1056, 0.3f);
    if (id.startsWith("samsung,SM-F926") && source == VlcDecoder.VlcDecoderSource.CAMERA_BACK) return new CameraProfile(670, 457, 0.1f);

    // Reached when no prefix matched or when the source was neither CAMERA_FRONT nor CAMERA_BACK.
    // A null source also ends here, because == compares enum references without dereferencing
    // them, so callers must handle a null result.
    return null;
  }

  /**
   * Immutable value type: all three fields are final and set once in the constructor, and
   * package-private access lets code in this package read them directly.
   */
  static class CameraProfile {

    /**
     * The order of the arguments is focalX, focalY, skew. The table relies on this order; swapping
     * the first two arguments compiles without error but silently exchanges the values.
     */
    public CameraProfile(int focalX, int focalY, float skew) {
      // Stores the arguments as given, with no range or sign check, so every table value passes
      // through unchanged.
      this.focalX = focalX;
      this.focalY = focalY;
      this.skew = skew;
    }

    /**
     * focalX is not always larger than focalY in the table. For example, the SM-J53 front camera
     * has 517 and 623.
     */
    final int focalX;
    /**
     * Across the table focalY ranges from 20 (LG-H845 back) to 1110 (CPH1951 front), and focalX
     * from 438 to 1298; every entry is positive.
     */
    final int focalY;
    /**
     * Skew values in the table run from -0.8 (SM-G781 front) to 0.8 (SM-N96 and BLA back), and
     * many entries are exactly zero.
     */
    final float skew;
  }


}
